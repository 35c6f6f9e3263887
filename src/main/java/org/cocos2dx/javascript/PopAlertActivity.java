/*
 * Makes app start wait on a privacy consent dialog, then shows a splash ad before opening
 * AppActivity. onCreate reads a stored consent flag. Without it, showPopAlert builds a dialog
 * whose agree button saves the flag and calls initMiMoNewSdk. With it, initMiMoNewSdk runs at
 * once: it requests permissions and loads the splash ad into the layout's container. The ad
 * callbacks and the onPause/onResume pair share canJump, so a dismissed or skipped ad opens
 * AppActivity only while this activity is in the foreground, and a load error opens it at once.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.mymahjongconnect.mi.R;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public class PopAlertActivity extends Activity {
    public static final String TAG = "AppActivity";
    private static String AD_TAG_ID = "";
    private MMAdSplash mAdSplash;
    /**
     * Cleared in onPause and set at the end of onResume. A dismiss or skip that arrives while it
     * is false only sets it, which leaves the jump to the next onResume.
     */
    private boolean canJump = false;
    /**
     * Passed as splashAdTimeOut in requestAd.
     */
    private int timeout = 1000;
    private static final String PRIVACY_FILE = "MahjongPrivacy_file";
    private static final String PRIVACY_KEY = "MahjongPrivacy_key";
    /**
     * Opened in onCreate before either branch runs, so the agree handler in showPopAlert can rely
     * on it being set.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * First-stage notice. The span offsets passed with it in onCreate must fall inside this text,
     * because SpannableString.setSpan rejects ranges past its length, so editing the text means
     * recounting them.
     */
    private String showDesString = "欢迎您使用我们的游戏！\n"
            +"我们非常重视您的个人信息和隐私保护。为了更好的保障您的个人权益，在您使用我们的产品前，请您认真阅读《用户协议》和《隐私政策》的全部内容。同意并接受全部条款后开始使用我们的产品和服务。\n"
            +"若选择不同意并退出，将无法使用我们的产品和服务，并会退出游戏";
    /**
     * Second-stage notice shown after one refusal, with its own offsets in the refuse handler.
     */
    private String showDesString2 = "您需要同意本隐私保护政策，才能继续使用该游戏。\n"
            +"如果您不同意，很遗憾我们无法为您继续提供服务。\n"
            +"您可以通过阅读完整的《用户协议》和《隐私政策》来了解详细的信息。";


    /**
     * Finishing after startActivity takes this screen off the back stack, so leaving AppActivity
     * does not return to the splash.
     */
    private void goDummyHomePage() {
        final Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing here, so the screen is left only through the dialog buttons or the ad
        // callbacks.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popalert);
        mSharedPreferences = getSharedPreferences(PRIVACY_FILE, MODE_PRIVATE);
        boolean isAgree = mSharedPreferences.getBoolean(PRIVACY_KEY, false);
        // Stage 0 with offsets into showDesString. The ad flow starts only after the agree button
        // is pressed.
        if(!isAgree){
            showPopAlert(showDesString,0,61,67,68,74);
        }else{
            initMiMoNewSdk();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as not in the foreground, so a dismiss or skip from now on defers the
        // jump instead of navigating.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This can be true only if a dismiss or skip arrived while paused, since onPause clears
        // the flag; the deferred jump happens now.
        if (canJump) {
            goDummyHomePage();
        }
        // Set after the check, so the first resume does not jump, but later dismiss or skip
        // callbacks navigate directly.
        canJump = true;
    }

    private void requestAd() {
        MMAdConfig mAdConfig = new MMAdConfig();
        mAdConfig.supportDeeplink = true;
        // Fixed portrait sizes of 1080 by 1920 for both image and view, whatever the real screen
        // size is.
        mAdConfig.imageHeight = 1920;
        mAdConfig.imageWidth = 1080;
        mAdConfig.viewWidth = 1080;
        mAdConfig.viewHeight = 1920;
        mAdConfig.splashAdTimeOut = timeout;
        mAdConfig.setSplashActivity(this);
        mAdConfig.setSplashContainer(findViewById(R.id.splash_container));
        View content = findViewById(R.id.slogan_view_group);
        // The cast expects the slogan group's background to be a plain ColorDrawable; its color
        // becomes the slogan color.
        ColorDrawable cd = (ColorDrawable) content.getBackground();
        mAdConfig.sloganColor = cd.getColor();
        mAdSplash.load(mAdConfig, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public void onAdShow() {
                Toast.makeText(PopAlertActivity.this, R.string.ad_loaded, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdDismissed() {
                // Same handshake as onResume: navigate now if in the foreground, otherwise set
                // canJump so the next onResume does it.
                if (canJump) {
                    goDummyHomePage();
                } else {
                    canJump = true;
                }
            }

            @Override
            public void onError(MMAdError mmAdError) {
                Toast.makeText(PopAlertActivity.this, getString(R.string.ad_load_error, mmAdError.errorMessage), Toast.LENGTH_SHORT).show();
                // A failed load goes straight on to AppActivity without checking canJump.
                goDummyHomePage();
            }

            @Override
            public void onAdClicked() {
                Toast.makeText(PopAlertActivity.this, R.string.ad_click, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdSkip() {
                if (canJump) {
                    goDummyHomePage();
                } else {
                    canJump = true;
                }
            }
        });
    }

    /**
     * All checks and requests share one try, so an exception at any step skips the remaining
     * requests and is only printed.
     */
    private void requestPermission() {
        try {
            TTAdSdk.getAdManager().requestPermissionIfNecessary(this);
            // 在Android 6.0及以上的设备中，需要主动请求该权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Storage write is requested at runtime only on API 23 and above, while location
                // and phone state are checked on every version.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: mAdSplash must exist before requestAd calls load on it.
     */
    public void initMiMoNewSdk(){
        requestPermission();
        mAdSplash = new MMAdSplash(this, AD_TAG_ID);
        requestAd();
    }

    public void openUrl(final String url){
        // Posting to the UI thread lets callers on other threads open a link. The ACTION_VIEW
        // intent hands the parsed URI to whichever app handles it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri u=Uri.parse(url);
                Intent t=new Intent(Intent.ACTION_VIEW, u);
                startActivity(t);
            }
        });
    }

    // Shows the privacy dialog; the two ranges mark the clickable agreement and policy titles in the text.
    public void showPopAlert(final String text,int stage,int startpos1,int endpos1,int startpos2,int endpos2){
        // The dialog is built on the UI thread so that both onCreate and the refuse handler can
        // call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder customizeDialog = new AlertDialog.Builder(PopAlertActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                TextView tv = new TextView(PopAlertActivity.this);
                tv.setText("用户协议和隐私政策");
                tv.setPadding(10, 10, 10, 10);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);
                customizeDialog.setCustomTitle(tv);
                TextView tvMsg = new TextView(PopAlertActivity.this);
                tvMsg.setTextSize(20);
                tvMsg.setPadding(10, 10, 10, 10);
                tvMsg.setGravity(Gravity.CENTER);
                // Each range, startpos1 to endpos1 and startpos2 to endpos2, gets an underline,
                // blue text and a ClickableSpan that opens a web page. The end offset of each
                // range is not included.
                SpannableString s = new SpannableString(text);
                s.setSpan(new UnderlineSpan(), startpos1, endpos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 中间文字加下划线效果
                s.setSpan(new ForegroundColorSpan(Color.BLUE), startpos1, endpos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 中间文字设置前景色

                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        String url= "https://www.mymahjongconnect.com/agreement.html";
                        openUrl(url);
                    }
                }, startpos1, endpos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new UnderlineSpan(), startpos2, endpos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 中间第2个设置文字加下划线效果
                s.setSpan(new ForegroundColorSpan(Color.BLUE), startpos2, endpos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 中间文字设置前景色

                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        String url= "https://www.mymahjongconnect.com/privacy.html";
                        openUrl(url);
                    }
                }, startpos2, endpos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the ClickableSpans would not receive taps.
                tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
                tvMsg.setText(s);
                customizeDialog.setView(tvMsg);
                // Non-cancelable, so the dialog cannot be dismissed without pressing one of its
                // buttons.
                customizeDialog.setCancelable(false);
                customizeDialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved with apply, which writes in the background; on the next onCreate
                        // the flag makes the dialog skip.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(PRIVACY_KEY, true);
                        editor.apply();
                        initMiMoNewSdk();
                        dialog.dismiss();
                    }
                });
                customizeDialog.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // First refusal shows a second notice, a second refusal exits the game
                        if(stage==0){
                            dialog.dismiss();
                            // Builds a fresh dialog at stage 1, whose offsets are tied to the text
                            // of showDesString2.
                            showPopAlert(showDesString2,1,58,64,65,71);
                        }else{
                            System.exit(0);
                            dialog.dismiss();
                        }

                    }
                });
                AlertDialog customizeDialog_t = customizeDialog.create();
                Window dialogWindow = customizeDialog_t.getWindow();
                // The dialog window is centered, given a transparent background and widened to the
                // display's width.
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                Display d = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = customizeDialog_t.getWindow().getAttributes();
                // Display.getWidth gives the default display's width in pixels.
                p.width = d.getWidth();
                customizeDialog_t.getWindow().setAttributes(p);
                customizeDialog_t.show();
            }
        });
    }

}
