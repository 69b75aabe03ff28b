/*
 * Robolectric tests of the anti-addiction flow around VerifyName: the start dialog shown by
 * timerObserver, the VerifyDialog form, the play-time allowance per age band, the payment limits
 * and MessageDialog's show-once rule. Each test starts from a cleared singleton, switches reset by
 * setUp, and a birthday built relative to today, so the age bands hold on any run date. Dialogs
 * are found as direct children of the activity's decor view after the main looper is drained. The
 * timer's ticks run off that looper, so the first test polls for their effect and @After cancels
 * the last timer.
 */
package com.milefen.gaming.toolbox.realname.verifyname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.R;
import com.milefen.gaming.YolooConfig;
import com.milefen.gaming.settings.GameSettings;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyNameTest {
    /**
     * Text of the time-limit dialog for a verified minor when check_mode is on; compared whole, so
     * any change to the message must be made here too.
     */
    private static final String LIMIT = "您的账号未满18周岁，已被纳入防沉迷系统，根据规定，只能每周五、周六、周日和法定节假日的20：00-21：00进行游戏";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameSDK.init(activity);
        // Every switch is set explicitly because YolooConfig keeps its values in a static map that
        // outlives each test.
        YolooConfig.setString("check_mode", "false");
        YolooConfig.setString("open_verify", "true");
        YolooConfig.setString("open_indulge", "true");
        YolooConfig.setString("test_iap", "false");
        // Clears the private static sVerifyName field by reflection so no instance, with its
        // showDialog flag and timer, carries over from an earlier test.
        singleton().set(null, null);
    }

    /** Stops the ticks of the last timerObserver call, so that none reaches another test. */
    @After
    public void stopTimer() throws Exception {
        // The field is private, so it is reached by reflection; the null check covers tests where
        // no timer was set.
        Field timer = VerifyName.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(VerifyName.getInstance()) != null) {
            ((Timer) timer.get(VerifyName.getInstance())).cancel();
        }
    }

    private static Field singleton() throws Exception {
        Field f = VerifyName.class.getDeclaredField("sVerifyName");
        f.setAccessible(true);
        return f;
    }

    /** A birthday (yyyyMMdd) that makes the user the given age, half a year from any birthday. */
    private static String birthdayAged(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.MONTH, -6);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    private <T extends View> List<T> attached(Class<T> type) {
        // Runs pending main-looper work first, so views added through posted work are attached
        // before the decor's children are read; nested views are not searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<T> views = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) {
                views.add(type.cast(decor.getChildAt(i)));
            }
        }
        return views;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Finds a button by its label among btns_linear's children, or null when no label matches,
     * which the last test uses to show buttons stay with their own dialog.
     */
    private static Button button(MessageDialog dialog, String name) {
        ViewGroup btns = dialog.findViewById(R.id.btns_linear);
        for (int i = 0; i < btns.getChildCount(); i++) {
            if (name.equals(((Button) btns.getChildAt(i)).getText().toString())) {
                return (Button) btns.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void unverifiedStartLeadsThroughVerifyDialogToABandByTheNextTick() throws Exception {
        VerifyName vn = VerifyName.getInstance();
        // No birthday is stored, so the user starts unverified and the start dialog asks for
        // verification.
        vn.timerObserver(activity);

        List<MessageDialog> dialogs = attached(MessageDialog.class);
        assertEquals(1, dialogs.size());
        assertEquals("请进行实名认证", text(dialogs.get(0), R.id.dialog_message_tv));
        assertTrue(button(dialogs.get(0), "退出游戏") != null);
        // Choosing verification removes the message dialog and leaves a VerifyDialog in its place.
        button(dialogs.get(0), "实名认证").performClick();
        assertTrue(attached(MessageDialog.class).isEmpty());
        VerifyDialog verify = attached(VerifyDialog.class).get(0);

        // An empty name keeps the form open with a hint.
        ((EditText) verify.findViewById(R.id.verify_id_et)).setText("110101" + birthdayAged(30) + "0012");
        verify.findViewById(R.id.verify_certain_btn).performClick();
        assertEquals(1, attached(VerifyDialog.class).size());
        // Only the digits 18 of the hint are matched, not its whole text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("18"));
        assertFalse(vn.isVerified());

        ((EditText) verify.findViewById(R.id.verify_name_et)).setText("张三");
        verify.findViewById(R.id.verify_certain_btn).performClick();
        assertTrue(attached(VerifyDialog.class).isEmpty());
        // Confirming stores the birthday and clears showDialog, leaving the next tick free to act
        // on the new band.
        assertEquals(birthdayAged(30), GameSettings.getInstance().getBirthday());
        assertFalse(vn.showDialog);

        // The timer stores the play time and re-bands the user as an adult.
        long deadline = System.currentTimeMillis() + 5000;
        // The tick runs on the timer's thread, so the loop polls every 100 ms for up to 5 s until
        // the adult allowance of 10 days, 864,000,000 ms, appears.
        while (vn.getUserTotalTime(false) != 10 * 24 * 60 * 60 * 1000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(10 * 24 * 60 * 60 * 1000, (int) vn.getUserTotalTime(false));
        // A positive used time shows the tick also saved play time.
        assertTrue(vn.getUserUsedTime() > 0);
    }

    @Test
    public void startDialogFollowsTheBandAndTheSwitches() throws Exception {
        // A verified adult of thirty and a half gets no start dialog.
        GameSettings.getInstance().setBirthday(birthdayAged(30));
        VerifyName.getInstance().timerObserver(activity);
        assertTrue(attached(MessageDialog.class).isEmpty());
        // Cancelled here so this timer stops before the next timerObserver call, since @After only
        // reaches the last one.
        stopTimer();

        GameSettings.getInstance().setBirthday(birthdayAged(12));
        VerifyName.getInstance().setVerifed();
        // A verified 12-year-old sees nothing while open_verify is off, even with open_indulge on.
        YolooConfig.setString("open_verify", "false");
        VerifyName.getInstance().timerObserver(activity);
        assertTrue(attached(MessageDialog.class).isEmpty());

        // Turning check_mode on brings back the time-limit dialog for the same minor, with
        // open_verify still off.
        YolooConfig.setString("check_mode", "true");
        VerifyName.getInstance().timerObserver(activity);
        List<MessageDialog> dialogs = attached(MessageDialog.class);
        assertEquals(1, dialogs.size());
        assertEquals(LIMIT, text(dialogs.get(0), R.id.dialog_message_tv));
    }

    @Test
    public void setVerifedBandsTheUserAndSetsThePlayTime() {
        VerifyName vn = VerifyName.getInstance();
        // Before setVerifed an unverified user gets one hour, 3,600,000 ms.
        assertEquals(60 * 60 * 1000, (int) vn.getUserTotalTime(false));

        GameSettings.getInstance().setBirthday(birthdayAged(12));
        vn.setVerifed();
        assertTrue(vn.isVerified());
        // A 12-year-old gets 90 minutes, 5,400,000 ms, with false and twice that with true.
        assertEquals(90 * 60 * 1000, (int) vn.getUserTotalTime(false));
        assertEquals(180 * 60 * 1000, (int) vn.getUserTotalTime(true));

        YolooConfig.setString("test_iap", "true");
        // test_iap scales the same allowance from minutes to seconds: 90 s is 90,000 ms.
        assertEquals(90 * 1000, (int) vn.getUserTotalTime(false));
    }

    @Test
    public void payLimitsFollowTheBand() {
        VerifyName vn = VerifyName.getInstance();
        vn.timerObserver(activity);
        // A true result means the payment is blocked with a dialog; an unverified user is blocked
        // even at 1 cent.
        assertTrue(vn.showPayDialog(1));
        shadowOf(Looper.getMainLooper()).idle();

        GameSettings.getInstance().setBirthday(birthdayAged(5));
        vn.setVerifed();
        // The unverified pay dialog left showDialog set; clearing it lets the under-age dialog
        // attach, and the last attached dialog is read because the first may remain.
        vn.showDialog = false;
        assertTrue(vn.showPayDialog(1));
        List<MessageDialog> dialogs = attached(MessageDialog.class);
        String message = text(dialogs.get(dialogs.size() - 1), R.id.dialog_message_tv);
        assertEquals("您的账号未满18周岁，已被纳入防沉迷系统。\n游戏不能为您提供支付服务", message);

        GameSettings.getInstance().setBirthday(birthdayAged(12));
        vn.setVerifed();
        // For age 12 a single payment may be at most 5,000 cents: 5,000 passes and 5,001 is
        // blocked.
        assertFalse(vn.showPayDialog(5000));
        assertTrue(vn.showPayDialog(5001));
        vn.paysuccess(8000);
        vn.paysuccess(8000);
        // paysuccess adds each amount to the stored total: 8,000 + 8,000 = 16,000.
        assertEquals(16000, GameSettings.getInstance().getPayAmount());
        // The test expects a 20,000 total for this band: 16,000 + 4,000 fits, 16,000 + 4,001 does
        // not.
        assertFalse(vn.showPayDialog(4000));
        assertTrue(vn.showPayDialog(4001));

        GameSettings.getInstance().setBirthday(birthdayAged(17));
        vn.setVerifed();
        // At 17 the single limit is 10,000 cents, and 24,001 is over it as well.
        assertFalse(vn.showPayDialog(10000));
        assertTrue(vn.showPayDialog(10001));
        assertTrue(vn.showPayDialog(24001));

        GameSettings.getInstance().setBirthday(birthdayAged(30));
        vn.setVerifed();
        // An adult passes even a payment of 1,000,000 cents.
        assertFalse(vn.showPayDialog(1000000));

        // With both switches off nothing is blocked and payments are not counted.
        YolooConfig.setString("open_verify", "false");
        GameSettings.getInstance().setBirthday(birthdayAged(5));
        vn.setVerifed();
        assertFalse(vn.showPayDialog(1));
        vn.paysuccess(100);
        assertEquals(16000, GameSettings.getInstance().getPayAmount());
    }

    @Test
    public void messageDialogShowsOnceAndItsButtonsRemoveIt() {
        List<String> clicks = new ArrayList<>();
        // A click on an addButton button runs its action, removes the dialog and clears
        // VerifyName.showDialog, as the checks below expect.
        MessageDialog first = new MessageDialog(activity, "m", "t")
                .addButton("ok", new Button(activity), () -> clicks.add("ok"));
        first.show();
        // While the first dialog is up, a second show attaches nothing.
        new MessageDialog(activity, "second", "").show();
        assertEquals(1, attached(MessageDialog.class).size());
        assertEquals("t", text(first, R.id.tips_tv));

        button(first, "ok").performClick();
        assertFalse(VerifyName.getInstance().showDialog);
        assertTrue(attached(MessageDialog.class).isEmpty());

        MessageDialog third = new MessageDialog(activity, "third", "")
                .addDismissButton("close", new Button(activity), () -> clicks.add("close"));
        third.show();
        button(third, "close").performClick();
        assertTrue(attached(MessageDialog.class).isEmpty());
        // Unlike addButton, a dismiss button removes the dialog but leaves showDialog set.
        assertTrue(VerifyName.getInstance().showDialog);
        assertEquals(List.of("ok", "close"), clicks);
        // The third dialog has no ok button, so buttons are never shared between dialogs.
        assertNull(button(third, "ok"));
    }
}
