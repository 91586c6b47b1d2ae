package kz.renrolia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

// The app's start screen: its launcher icon on white. UpdateActivity returns here.
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(getApplicationInfo().icon);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackgroundColor(Color.WHITE);
        setContentView(icon);
    }
}
