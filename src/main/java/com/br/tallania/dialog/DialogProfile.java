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

/**
 * Shows a TalkChat's profile (nick, age, gender icon, photo) in a square dialog whose side is the
 * shorter screen dimension.
 */
public class DialogProfile extends BaseDialog {
    private TalkChat c;
    ProgressBar progressBar;
    ImageView imagem;

    public DialogProfile(Context context, CallbackDialog callback, TalkChat c) {
        super(context, null, callback);
        this.c = c;
    }

    @Override
    public Dialog onCreateDialog() {
        // The lock covers only building the dialog. The click listener and image callbacks run
        // later and read c without it.
        synchronized (c) {

            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            View promptView = layoutInflater.inflate(R.layout.dialog_info_perfil, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

            alertDialogBuilder.setView(promptView);
            progressBar = (ProgressBar) promptView.findViewById(R.id.progressBar);

            TextView valueNick = (TextView) promptView.findViewById(R.id.valueApelido);
            valueNick.setText(c.getNick() + ", " + c.getAge());

            ImageView valueImg = (ImageView) promptView.findViewById(R.id.valueSexo);

            // Any gender other than "H" (ignoring case) gets the female icon. A null gender throws
            // here.
            if (c.getGender().equalsIgnoreCase("H")) {
                valueImg.setImageResource(R.drawable.male);
            } else {
                valueImg.setImageResource(R.drawable.female);
            }


            imagem = (ImageView) promptView.findViewById(R.id.valueImgChange);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // The shorter side keeps the square within the screen in either orientation. For
            // example, 1080x1920 gives 1080.
            int windowSize = metrics.widthPixels;

            if (metrics.heightPixels < windowSize) {
                windowSize = metrics.heightPixels;
            }

            // Without a full image the photo is not clickable, nothing is loaded and the progress
            // bar is hidden at once.
            if (!AppUtils.isEmpty(c.getImageProfile())) {
                imagem.setClickable(true);
                imagem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle extra = new Bundle();
                        extra.putString("file", c.getImageProfile());
                        Intent full = new Intent(context, SingleTouchImageViewActivity.class);
                        full.putExtras(extra);
                        context.startActivity(full);

                    }
                });

                imagem.getLayoutParams().height = windowSize;
                imagem.getLayoutParams().width = windowSize;

                // The thumbnail loads first. The full image then loads with the thumbnail as
                // placeholder, so the view never goes blank. Every end path hides the progress
                // bar.
                PicassoBigCache.getInstance().getPicassoBigCache().load(c.getImageProfileThumb()).fit().error(R.drawable.default_avatar).into(imagem, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (!AppUtils.isEmpty(c.getImageProfile())) {
                            PicassoBigCache.getInstance().getPicassoBigCache().load(c.getImageProfile()).fit().placeholder(imagem.getDrawable()).error(R.drawable.default_avatar).into(imagem, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);

                                }

                                @Override
                                public void onError() {
                                    progressBar.setVisibility(View.GONE);
                                    // The failed address is dropped from the cache so the next
                                    // open does not reuse it.
                                    PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.getImageProfile());

                                }
                            });

                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        // The failed thumbnail is dropped from the cache so a later open fetches
                        // it again.
                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.getImageProfileThumb());

                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }


            AlertDialog alert = alertDialogBuilder.create();
            alert.setCancelable(true);
            alert.show();
            // The size is applied after show() so the dialog's own window layout does not override
            // it.
            alert.getWindow().setLayout(windowSize, windowSize);
            return alert;
        }

    }
}
