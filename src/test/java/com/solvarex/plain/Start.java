package com.solvarex.plain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solvarex.plain.dialogs.CreatePlainDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric, its host here (see README): launches the launcher activity that
 * the manifest names (PlainApplication starts first), lets the Plains page load from the server,
 * prints what the screen shows and saves a picture of it as target/start.png. With -Dwrite=TEXT it
 * first writes that plain through the Plains page's own dialog. No test suite runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView plains = (RecyclerView) activity.findViewById(R.id.rvPlains);
        loop(plains, 0);

        String text = System.getProperty("write");
        if (text != null && !text.isEmpty()) {
            int before = plains.getAdapter().getItemCount();
            activity.findViewById(R.id.fabPlains).performClick();
            CreatePlainDialog dialog = (CreatePlainDialog) ShadowDialog.getLatestDialog();
            dialog.etPlain.setText(text);
            dialog.ibDone.performClick();
            loop(plains, before + 1);
        }

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println((tabs.getTabAt(i).isSelected() ? "[" : " ") + tabs.getTabAt(i).getText()
                    + (tabs.getTabAt(i).isSelected() ? "]" : " "));
        }
        if (plains.getAdapter().getItemCount() == 0) {
            System.out.println("(no plains yet)");
        }
        for (int i = 0; i < plains.getChildCount(); i++) {
            View row = plains.getChildAt(i);
            System.out.println(text(row, R.id.tvTag) + "  " + text(row, R.id.tvPlain) + "  "
                    + text(row, R.id.tvLikes) + " likes  " + text(row, R.id.tvTime));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved as target/start.png");
    }

    // Runs the main looper until the list has its adapter and at least `rows` items, or 20 s pass
    private static void loop(RecyclerView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() < rows) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
