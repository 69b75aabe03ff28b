/*
 * Enforces minors' playtime and spending limits by tracking the player's age class and foreground
 * play time, and shows blocking MessageDialogs. A lazily created singleton classifies the user
 * from the GameSettings birthday (yyyyMMdd) into a UserType. timerObserver shows the first dialog
 * and starts a one-second Timer that writes foreground time to GameSettings and re-shows the
 * dialog while the user is unverified or outside the allowed hour. inBackground and inForegound
 * pause and restart that counting, and showPayDialog and paysuccess apply spending caps.
 * paysuccess, showPayDialog, showVerifyDialog and timerObserver do nothing unless
 * GameSDK.checkMode() or GameSDK.isOpenVerify() is true.
 */
package com.milefen.gaming.toolbox.realname.verifyname;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.YolooConfig;
import com.milefen.gaming.settings.GameSettings;
import com.milefen.gaming.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VerifyName {
    private static Logger slogger = new Logger("SampleSDK");
    /**
     * Set by inBackground and cleared by inForegound; while true, the timer writes no time.
     */
    private boolean pauseCalculate;
    /**
     * Starts at 0, so the first timer tick is always more than 3000 ms after it and writes
     * nothing.
     */
    private long lastTs;
    /**
     * A base value, not a running total: each tick writes usedTime plus the time since startTs, so
     * both must be reset together, as inForegound does.
     */
    private Long usedTime;

    private Thread timerThread;
    private Timer timer;
    public Long startTs;

    private Activity mActivity;
    /**
     * Shared with MessageDialog, which reads and writes it to avoid stacking dialogs in the decor
     * view.
     */
    public boolean showDialog;
    VerifyDialog verifyDialog;
    private UserType userType;

    public enum UserType {
        USER_NOT_VERIFY,
        USER_NOT_7,
        USER_NOT_16,
        USER_NOT_18,
        USER_ADULT,
    }

    private static VerifyName sVerifyName = null;

    /**
     * An empty birthday gives USER_NOT_VERIFY; otherwise the age picks the class, for example age
     * 15 gives USER_NOT_16 and age 18 gives USER_ADULT.
     */
    private VerifyName() {
        String birth = GameSettings.getInstance().getBirthday();
        if (birth.length() > 0) {
            int age = getAgeByBirth(birth);

            if (age < 7) {
                userType = UserType.USER_NOT_7;
            } else if (age < 16) {
                userType = UserType.USER_NOT_16;
            } else if (age < 18) {
                userType = UserType.USER_NOT_18;
            } else {
                userType = UserType.USER_ADULT;
            }
        } else {
            userType = UserType.USER_NOT_VERIFY;
        }

        usedTime = GameSettings.getInstance().getUsedTime();
        startTs = System.currentTimeMillis();
    }

    public static VerifyName getInstance() {
        if (sVerifyName == null) {
            sVerifyName = new VerifyName();
        }
        return sVerifyName;
    }

    // 两个日期之间的天数（含首尾两天）
    private int gameDays(Date endDate, Date startDate) {
        // Both ends are cut to local midnight before subtracting, so start 23:00 on one day and
        // end 01:00 two days later gives 2 whole days, plus 1, which is 3.
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        return (int) ((end.getTime().getTime() - start.getTime().getTime()) / (24 * 60 * 60 * 1000L)) + 1;
    }

    /**
     * Returns 0 when the birthday fails to parse or lies in the future, which the callers then
     * class as USER_NOT_7.
     */
    private int getAgeByBirth(String birthday) {
        try {
            Date birthDate = new SimpleDateFormat("yyyyMMdd").parse(birthday);
            Calendar cal = Calendar.getInstance();

            cal.setTime(new Date());

            int yearNow = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so month and day are packed as month*100+day; a
            // birthday packed as 510, against today packed as 205, gives a negative difference and
            // one year is taken off.
            int monthDayNow = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            Calendar birthCal = Calendar.getInstance();
            birthCal.setTime(birthDate);
            if (birthCal.after(cal)) {
                // 生日在当前日期之后
                return 0;
            }
            // 计算年差
            int age = yearNow - birthCal.get(Calendar.YEAR);
            if (monthDayNow - (birthCal.get(Calendar.MONTH) * 100 + birthCal.get(Calendar.DAY_OF_MONTH)) < 0) { // 今年还未过生日
                age--;
            }

            return age;
        } catch (Exception exception) {
        }

        return 0;
    }

    private boolean todayIsHoliday() {
        String defaultHolidays = "2021\u201306\u201312,2021\u201306-13,2021-06-14,2021-09-19,2021-09-20,2021-09-21,2021-10-01,2021-10-02," +
                "2021-10-03,2021-10-04,2021-10-05,2021-10-06,2021-10-07," +
                "2022-01-01,2022-01-02,2022-01-03," +
                "2022-02-11,2022-02-12,2022-02-13,2022-02-14,2022-02-15,2022-02-16,2022-02-17," +
                "2022-04-03,2022-04-04,2022-04-05,2022-05-01,2022-05-02,2022-05-03," +
                "2022-06-12,2022-06-13,2022-06-14,2022-09-19," +
                "2022-09-19,2022-09-20,2022-09-21,2022-10-01,2022-10-02,2022-10-03," +
                "2022-10-04,2022-10-05,2022-10-06,2022-10-07";
        String defaultWorkdays = "2021-09-18,2021-09-26,2021-10-09,2022-02-18," + "2022-05-08,2022-09-18,2022-10-08,2022-10-09";

        // Both lists can be replaced by config keys, and the built-in strings apply only when the
        // key is missing.
        String holidays = YolooConfig.getString("holidays", defaultHolidays);
        String workdays = YolooConfig.getString("workdays", defaultWorkdays);

        // The holiday list is matched against the GameSettings date string by substring search,
        // while the weekday test below uses the device clock.
        String today = GameSettings.getInstance().getToday();

        // 周五、周六、周日视为假日
        boolean isWeekHoliday = false;
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
                c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            isWeekHoliday = true;
        }

        if (holidays.contains(today)
                || isWeekHoliday
        ) {
            return true;
        }

        return false;
    }

    // 未成年人只能在假日的20点至21点之间游戏
    private boolean shouldSleep() {
        // Only the hour is compared, so the allowed window is 20:00–20:59 local time. If parsing
        // fails, hour stays 0, which is outside the window.
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HH");
        String hourText = format.format(now);
        int hour = 0;
        try {
            hour = Integer.parseInt(hourText);
        } catch (Exception e) {
        }

        // Adults are never blocked. Every other type, including unverified, is blocked except
        // during hour 20 on a holiday. For example, Saturday 20:30 is allowed, while Saturday
        // 21:05 and a Tuesday 20:10 outside the list are not.
        if (userType != UserType.USER_ADULT) {
            if (todayIsHoliday()) {
                if (hour == 20) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private void timeIsOver() {
    }

    /**
     * Builds views, so it must run on the main thread; timerObserver calls it directly once, and
     * the timer posts later calls to the main looper. totalTs and usedTs are only logged.
     */
    private void showDialog() {
        long totalTs = getInstance().getUserTotalTime(false);
        long usedTs = getInstance().getUserUsedTime();

        slogger.infoLog("usertype: " + userType + " totalts: " + totalTs + " usedts: " + usedTs);

        String message = "您的账号未满18周岁，已被纳入防沉迷系统，根据规定，只能每周五、周六、周日和法定节假日的20：00-21：00进行游戏";
        boolean isLogout = false;
        boolean isContinue = false;
        boolean isVerify = false;

        // Here isVerify means verification is still needed, the inverse of isVerified.
        isVerify = !getInstance().isVerified();
        if (isVerify) {
            message = "请进行实名认证";
            isLogout = true;
        }
        else if (userType != UserType.USER_ADULT) {
            if (!shouldSleep()) {
                isContinue = true;
                isLogout = false;
                isVerify = false;
            } else {
                isLogout = true;
            }
        } else {
            // Adults leave every flag false, so the dialog built below is never shown.
            message = "";
            isContinue = false;
            isVerify = false;
        }

        MessageDialog messageDialog = new MessageDialog(
                mActivity,
                message,
                ""
        );

        if (isContinue) {
            messageDialog = messageDialog.addButton("继续游戏", new Button(mActivity), new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    slogger.infoLog("click continue btn");
                }
            });
        }

        if (isLogout) {
            messageDialog = messageDialog.addButton("退出游戏", new Button(mActivity), new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    slogger.infoLog("click logout btn");
                    // Ends the process, so MessageDialog's posted removal never runs.
                    System.exit(0);
                }
            });
        }

        if (isVerify) {
            messageDialog = messageDialog.addDismissButton("实名认证", new Button(mActivity), new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    slogger.infoLog("click verify btn");

                    showVerifyDialog();
                }
            });
        }

        if (isContinue || isLogout || isVerify) {
            messageDialog.show();
        }
    }

    /**
     * Limits are in milliseconds. In test IAP mode a "minute" is one second, so a minor's holiday
     * limit of 60*180*1000 = 10,800,000 ms (3 h) becomes 180,000 ms. The adult value of
     * 864,000,000 ms (10 days) still fits in an int.
     */
    public Integer getUserTotalTime(boolean isHoliday) {
        Integer res = 0;

        int secondsPerMinute = 60;
        if (GameSDK.isTestIap()) {
            secondsPerMinute = 1;
        }

        switch (userType) {
            case USER_NOT_VERIFY:
                res = secondsPerMinute * 60 * 1000;
                break;
            case USER_NOT_7:
            case USER_NOT_16:
            case USER_NOT_18:
                if (isHoliday) {
                    res = secondsPerMinute * 180 * 1000;
                } else {
                    res = secondsPerMinute * 90 * 1000;
                }
                break;
            case USER_ADULT:
                res = 10 * 24 * 60 * 60 * 1000;
                break;
            default:
                break;
        }

        return res;
    }

    public long getUserUsedTime() {
        return GameSettings.getInstance().getUsedTime();
    }

    public void inBackground() {
        pauseCalculate = true;
    }

    /**
     * Restarting startTs and reloading the stored total keeps the timer's base-plus-elapsed
     * formula from counting the time spent in the background.
     */
    public void inForegound() {
        startTs = System.currentTimeMillis();
        this.usedTime = GameSettings.getInstance().getUsedTime();
        pauseCalculate = false;
    }

    public boolean isVerified() {
        String birth = GameSettings.getInstance().getBirthday();
        return birth.length() > 0;
    }

    // 记录支付总金额
    public void paysuccess(int amount) {
        if (!GameSDK.checkMode() && !GameSDK.isOpenVerify()) {
            return;
        }

        int pay = GameSettings.getInstance().getPayAmount();
        GameSettings.getInstance().setPayAmount(pay + amount);
    }

    /**
     * Amounts are in cents, since paidTotal / 100.0 gives yuan. For USER_NOT_16, 5000 is a 50 yuan
     * single limit and 20000 is a 200 yuan running total. Returns true when a dialog has been
     * posted.
     */
    public boolean showPayDialog(int price) {
        if (!GameSDK.checkMode() && !GameSDK.isOpenVerify()) {
            return false;
        }

        int paidTotal = GameSettings.getInstance().getPayAmount();

        String message = "";
        String tips = "";
        boolean isContinue = false;
        boolean isVerify = false;

        if (userType == UserType.USER_NOT_VERIFY) {
            message = "当前为游客体验模式，支付功能不可用，请去实名认证。";
            isVerify = true;
            isContinue = true;
        } else if (userType == UserType.USER_NOT_7) {
            if (GameSDK.checkMode() || GameSDK.isOpenIndulge()) {
                message = "您的账号未满18周岁，已被纳入防沉迷系统。\n游戏不能为您提供支付服务";
                isContinue = true;
            }
        } else if (userType == UserType.USER_NOT_16) {
            if (price > 5000 || paidTotal + price > 20000) {
                if (GameSDK.checkMode() || GameSDK.isOpenIndulge()) {
                    tips = "当前累计支付金额：" + paidTotal / 100.0 + "元";
                    isContinue = true;
                    message = "您的账号未满18周岁，已被纳入防沉迷系统。\n单次支付不能超过50元，月累计支付不能超过200元。";
                }
            }
        } else if (userType == UserType.USER_NOT_18) {
            // Caps for USER_NOT_18: for example, 35000 already paid plus a 6000 price gives 41000,
            // which is over 40000, so the tip shows 350.0 yuan. Adults have no branch and always
            // get false.
            if (price > 10000 || price + paidTotal > 40000) {
                if (GameSDK.checkMode() || GameSDK.isOpenIndulge()) {
                    tips = "当前累计支付金额：" + paidTotal / 100.0 + "元";
                    isContinue = true;
                    message = "您的账号未满18周岁，已被纳入防沉迷系统。\n单次支付不能超过100元，月累计支付不能超过400元。";
                }
            }
        }

        // Results are copied into final locals for the Runnable, and the dialog is built on the
        // main looper because callers may be on another thread; true is returned before the dialog
        // appears.
        if (isContinue || isVerify) {
            String finalMessage = message;
            String finalTips = tips;
            boolean finalIsContinue = isContinue;
            boolean finalIsVerify = isVerify;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MessageDialog md = new MessageDialog(
                            mActivity,
                            finalMessage,
                            finalTips
                    );

                    if (finalIsContinue) {
                        md = md.addButton("继续游戏",
                                new Button(mActivity),
                                new MessageDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                        slogger.infoLog("click continue btn");
                                    }
                                });
                    }
                    if (finalIsVerify) {
                        md = md.addDismissButton("实名认证",
                                new Button(mActivity),
                                new MessageDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                        slogger.infoLog("click verify btn");

                                        showVerifyDialog();
                                    }
                                });
                    }

                    md.show();
                }
            });

            return true;
        }

        return false;
    }

    public void showVerifyDialog() {
        if (!GameSDK.checkMode() && !GameSDK.isOpenVerify()) {
            return;
        }
        // Kept in verifyDialog; both callbacks do nothing here, so confirming or cancelling
        // triggers no reclassification from this class.
        verifyDialog = new VerifyDialog(mActivity, new VerifyDialog.VerifyCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onCertain() {
            }
        });
    }


    /**
     * Uses the same age thresholds as the constructor; the timer calls it every tick while the
     * user is unverified, so a birthday saved later changes the class without restarting.
     */
    public void setVerifed() {
        String birth = GameSettings.getInstance().getBirthday();
        if (birth.length() > 0) {
            int age = getAgeByBirth(birth);

            if (age < 7) {
                userType = UserType.USER_NOT_7;
            } else if (age < 16) {
                userType = UserType.USER_NOT_16;
            } else if (age < 18) {
                userType = UserType.USER_NOT_18;
            } else {
                userType = UserType.USER_ADULT;
            }
        } else {
            userType = UserType.USER_NOT_VERIFY;
        }
    }

    /**
     * Must be called on the main thread, because showDialog runs directly here. The extra thread
     * only schedules the Timer, and the ticks then run on the Timer's own thread.
     */
    public void timerObserver(Activity mActivity) {
        if (!GameSDK.checkMode() && !GameSDK.isOpenVerify()) {
            return;
        }
        this.mActivity = mActivity;

        showDialog();

        timer = new Timer();
        timerThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                long nowTs = System.currentTimeMillis();

                                // A tick is counted only if it comes within 3 s of the previous
                                // one, which skips the first tick and any tick delayed by more
                                // than that.
                                if (nowTs - lastTs < 3000) {
                                    if (!pauseCalculate) {
                                        // For example, a base of 600,000 ms and 45,000 ms since
                                        // startTs store 645,000 ms.
                                        Long totalUsed = usedTime + (nowTs - startTs);
                                        GameSettings.getInstance().setUsedTime(totalUsed);

                                        if (userType == UserType.USER_NOT_VERIFY) {
                                            setVerifed();
                                        }

                                        // Posts a dialog every second while this holds;
                                        // MessageDialog.show attaches nothing new while
                                        // VerifyName.showDialog is still set.
                                        if (userType == UserType.USER_NOT_VERIFY || shouldSleep()) {
                                            // 防止子线程操作UI
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog();
                                                }
                                            });
                                        }
                                    }
                                }
                                lastTs = nowTs;

                            }
                        }, 0, 1000);
                    }
                }
        );
        timerThread.start();
    }
}
