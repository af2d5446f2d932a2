/*
 * Shows a chat partner's profile in an alert dialog: nick with age, a gender icon, and a square
 * image sized to the smaller screen side. When the talk has a full image URL, the thumbnail loads
 * first. Only after it succeeds is the full image loaded over it, and every end of that chain
 * hides the progress bar. Tapping the image opens a full-screen viewer with the full image path.
 * The field `talk` is set once by the constructor and read by the click listener and the Picasso
 * callbacks long after onCreateDialog returns. The dialog is shown here, then returned.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.squareup.picasso.Callback;

public class DialogProfile extends BaseDialog {
    private TalkChat talk;
    /**
     * Kept as fields rather than locals so the Picasso callbacks can hide the spinner and reuse
     * the current drawable after the build has finished.
     */
    ProgressBar progressBar;
    ImageView image;

    public DialogProfile(Context context, CallbackDialog callback, TalkChat talk) {
        super(context, null, callback);
        this.talk = talk;
    }

    @Override
    public Dialog onCreateDialog() {
        // The lock covers only building the dialog. The click listener and image callbacks run
        // later and read talk without it.
        synchronized (talk) {

            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            View promptView = layoutInflater.inflate(R.layout.dialog_info_perfil, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

            alertDialogBuilder.setView(promptView);
            progressBar = (ProgressBar) promptView.findViewById(R.id.progressBar);

            TextView valueNick = (TextView) promptView.findViewById(R.id.valueApelido);
            valueNick.setText(talk.getNick() + ", " + talk.getAge());

            ImageView genderIcon = (ImageView) promptView.findViewById(R.id.valueSexo);

            // Only "H", in any case, shows the male icon; every other value shows the female icon.
            if (talk.getGender().equalsIgnoreCase("H")) {
                genderIcon.setImageResource(R.drawable.male);
            } else {
                genderIcon.setImageResource(R.drawable.female);
            }


            image = (ImageView) promptView.findViewById(R.id.valueImgChange);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // The dialog and image use the smaller screen side, so the square always fits: a
            // 1080x1920 portrait screen gives 1080, and 1920x1080 landscape also gives 1080.
            int windowSize = metrics.widthPixels;

            if (metrics.heightPixels < windowSize) {
                windowSize = metrics.heightPixels;
            }

            // The click handler, square sizing and image loading happen only when the full image
            // URL is non-empty. Without one, the image view keeps its layout defaults and the
            // spinner is hidden at once.
            if (!AppUtils.isEmpty(talk.getImageProfile())) {
                image.setClickable(true);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle extra = new Bundle();
                        extra.putString("file", talk.getImageProfile());
                        Intent full = new Intent(context, SingleTouchImageViewActivity.class);
                        full.putExtras(extra);
                        context.startActivity(full);

                    }
                });

                image.getLayoutParams().height = windowSize;
                image.getLayoutParams().width = windowSize;

                // Stage one loads the thumbnail. `fit()` scales it to the view's measured size,
                // and a failure shows the default avatar.
                PicassoBigCache.getInstance().getPicassoBigCache().load(talk.getImageProfileThumb()).fit().error(R.drawable.default_avatar).into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Checked again here because this runs later, on load completion, and
                        // reads `talk` afresh.
                        if (!AppUtils.isEmpty(talk.getImageProfile())) {
                            // Stage two loads the full image. Using the thumbnail now on screen as
                            // placeholder keeps it visible instead of a blank view while the
                            // larger file loads.
                            PicassoBigCache.getInstance().getPicassoBigCache().load(talk.getImageProfile()).fit().placeholder(image.getDrawable()).error(R.drawable.default_avatar).into(image, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);

                                }

                                @Override
                                public void onError() {
                                    progressBar.setVisibility(View.GONE);
                                    // Drops this URL from Picasso's cache after a failed
                                    // full-image load.
                                    PicassoBigCache.getInstance().getPicassoBigCache().invalidate(talk.getImageProfile());

                                }
                            });

                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        // The full image is not attempted when the thumbnail fails; only the
                        // thumbnail URL is evicted.
                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(talk.getImageProfileThumb());

                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }


            AlertDialog alert = alertDialogBuilder.create();
            alert.setCancelable(true);
            alert.show();
            // Applied after `show()` so the window is sized to the same square once it is on
            // screen, matching the image's width and height.
            alert.getWindow().setLayout(windowSize, windowSize);
            return alert;
        }

    }
}
