/*
 * Paints a fixed wallpaper on an 800 by 1280 design canvas. A top band 960 units tall gets one
 * vertical gradient, and the band below it gets a second. A translucent white radial overlay then
 * covers the whole area. The paint, paths and shaders are created lazily on the first draw and
 * reused afterwards. One Paint is shared, and its shader is swapped before each path is drawn.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class BigWallpaperView extends View {
    private Paint wallpaperPaint;
    private Path bezier11Path;
    private Path bezier12Path;
    private Path bezier14Path;
    private Shader gradient11;
    private Shader gradient12;
    private Shader gradient14;

    public BigWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // scale up when the view is wider than the 800 px design width
        float scale = (float) (getWidth() / 800f);
        if (scale > 1f) {
            canvas.scale(scale, scale);
        } else {
            canvas.scale(1f, 1f);
        }
        Paint paint = getWallpaperPaint();
        // While a shader is set, only this opaque color's alpha takes effect, so each path shows
        // its gradient at full paint opacity.
        paint.setColor(0xFF800000);

        paint.setShader(getGradient11());
        canvas.drawPath(getBezier11Path(), paint);
        
        paint.setShader(getGradient12());
        canvas.drawPath(getBezier12Path(), paint);

        // Drawn last, so the radial overlay lies over both bands.
        paint.setShader(getGradient14());
        canvas.drawPath(getBezier14Path(), paint);
    }

    private Path getBezier11Path() {
        if (bezier11Path == null) {
            bezier11Path = new Path();
            bezier11Path.moveTo(0,0);
            bezier11Path.lineTo(800, 0);
            bezier11Path.lineTo(800, 960);
            bezier11Path.lineTo(0, 960);
            bezier11Path.close();
        }
        return bezier11Path;
    }

    private Path getBezier12Path() {
        if (bezier12Path == null) {
            bezier12Path = new Path();
            bezier12Path.moveTo(0,960);
            bezier12Path.lineTo(800, 960);
            bezier12Path.lineTo(800, 1280);
            bezier12Path.lineTo(0, 1280);
            bezier12Path.close();
        }
        return bezier12Path;
    }

    private Path getBezier14Path() {
        if (bezier14Path == null) {
            bezier14Path = new Path();
            bezier14Path.moveTo(0,0);
            bezier14Path.lineTo(800, 0);
            bezier14Path.lineTo(800, 1280);
            bezier14Path.lineTo(0, 1280);
            bezier14Path.close();
        }
        return bezier14Path;
    }
    
    private Shader getGradient11() {
        if (gradient11 == null) {
            // The gradient runs from y 320 to y 960. CLAMP keeps the start color across y 0 to 320
            // of the top band.
            gradient11 = new LinearGradient(0, 320, 0, 960, 0xFFC9C2D7, 0xFFF6EEEE, Shader.TileMode.CLAMP);
        }
        return gradient11;
    }

    private Shader getGradient12() {
        if (gradient12 == null) {
            // It starts with the color gradient11 ends on, so the two bands meet at y 960 without
            // a visible step.
            gradient12 = new LinearGradient(0, 960, 0, 1280, 0xFFF6EEEE, 0xFFDDD5E1, Shader.TileMode.CLAMP);
        }
        return gradient12;
    }

    private Shader getGradient14() {
        if (gradient14 == null) {
            // Centered on the design center (400, 640) with radius 700, it goes from transparent
            // white at the center to half-opaque white at the edge. The corners lie about 755
            // units from the center, and CLAMP keeps them half-opaque.
            gradient14 = new RadialGradient(400, 640, 700f, 0x00FFFFFF, 0x80FFFFFF, Shader.TileMode.CLAMP);
        }
        return gradient14;
    }

    private Paint getWallpaperPaint() {
        if (wallpaperPaint == null) {
            wallpaperPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG) {};
        }
        return wallpaperPaint;
    }
}
