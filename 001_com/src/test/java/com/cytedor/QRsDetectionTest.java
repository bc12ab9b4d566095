package com.cytedor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRsDetectionTest {

    @Test
    public void detectsTwoCodes() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(40, 40, 200, 200, black);
        canvas.drawRect(400, 200, 560, 360, black);
        DetectionResults results = new QRsDetection(context.getAssets()).detect(image);
        assertEquals(0, results.getStatus());
        assertEquals(2, results.getDetections().size());
        System.out.println(results.getDetections().get(0).getLabel() + " " + results.getDetections().get(0).boundingBox);
    }
}
