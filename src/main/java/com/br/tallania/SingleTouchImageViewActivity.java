/*
 * Loads one image with Picasso, fitted and centred inside the view, and keeps a progress spinner
 * until the load succeeds or fails. An empty URL or a failed load shows the default avatar.
 * Between onResume and onPause, the screen sets the static running flag and reports the user
 * online through PresenceController.
 */
package com.br.tallania;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.squareup.picasso.Callback;

/**
 * Shows the image at the URL in extra "file" full screen. A tap closes it.
 */
public class SingleTouchImageViewActivity extends AppCompatActivity {

    public static boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        ImageView image = (ImageView) findViewById(R.id.imageFull);
        // Final so the Picasso callback can hide it.
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressImage);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String file = getIntent().getStringExtra("file");
        // An empty or missing extra never reaches Picasso: the spinner is hidden and the avatar is
        // set directly.
        if (AppUtils.isEmpty(file)) {
            progress.setVisibility(View.GONE);
            image.setImageResource(R.drawable.default_avatar);
        } else {
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(file)
                    .fit()
                    .centerInside()
                    .error(R.drawable.default_avatar)
                    .into(image, new Callback() {
                        // Both outcomes hide the spinner; on error, the default avatar from .error
                        // takes the image's place.
                        @Override
                        public void onSuccess() {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progress.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, mirroring onResume, which sets it after super.onResume.
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }
}
