// Host stand-in, not part of the app: Robolectric plays the phone. It starts MainActivity with its
// Screen, accepts the disclaimer and prints what the FlashAir stand-in (HttpStandIn) received.
// Run it with: mvn test -Dtest=Host
package standin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixronix.natoc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {
	@Test
	public void start() throws Exception {
		HttpStandIn card = new HttpStandIn(null, 0).useAsProxy();
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("MainActivity started with " + app.mScreen + "\ndialog: " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("FlashAir stand-in received DATA=" + card.received + ", outputs=" + card.outputs);
		card.stop();
	}
}
