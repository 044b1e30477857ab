/*
 * Paints a fixed vector wallpaper, laid out for an 800 by 1280 unit artwork, as a stack of filled
 * shapes. onDraw first scales the canvas to the view width, then fills thirteen curved regions in
 * a fixed order, each with its own horizontal gradient. Last it lays a radial white sheen over the
 * whole area. Every Path, Shader and the shared Paint is built lazily by its getter on first use
 * and cached in a field, so later draws reuse the same objects and allocate nothing.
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

public class WallpaperView extends View {
    /**
     * One Paint is reused for every shape; only its shader is swapped between fills, so it is
     * configured once and never re-created.
     */
    private Paint wallpaperPaint;
    /**
     * Each Path field is filled in by its own getter on first call and stays null until the first
     * onDraw.
     */
    private Path bezier14Path;
    private Path bezierPath;
    private Path bezier2Path;
    private Path bezier3Path;
    private Path bezier4Path;
    private Path bezier5Path;
    private Path bezier6Path;
    private Path bezier7Path;
    private Path bezier8Path;
    private Path bezier9Path;
    private Path bezier10Path;
    private Path bezier11Path;
    private Path bezier12Path;
    private Path bezier13Path;
    /**
     * Shaders are cached beside the paths; because they are bound to the paint while the canvas is
     * scaled, their coordinates are in the same artwork units as the paths.
     */
    private Shader gradient1;
    private Shader gradient2;
    private Shader gradient3;
    private Shader gradient4;
    private Shader gradient5;
    private Shader gradient6;
    private Shader gradient7;
    private Shader gradient8;
    private Shader gradient9;
    private Shader gradient10;
    private Shader gradient11;
    private Shader gradient12;
    private Shader gradient13;
    private Shader gradient14;

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The artwork is drawn on an 800-unit-wide canvas; only scale it up, never down
        float scale = getWidth() / 800f;
        // Worked example: a 1080-pixel-wide view gives 1080 / 800 = 1.35, so the artwork fills the
        // width and 1280 units of height become 1728 pixels. A 720-pixel view gives 0.9, takes the
        // else branch and draws at 1:1, so about 80 units on the right fall outside the view.
        // Height is never used to pick the scale.
        if (scale > 1f) {
            canvas.scale(scale, scale);
        } else {
            // Scaling by 1 leaves the canvas as it is.
            canvas.scale(1f, 1f);
        }

        // The paint uses the default fill style, so each drawPath fills the inside of the closed
        // path rather than stroking its outline.
        final Paint wallpaperPaint = getWallpaperPaint();
        // While a shader is set, the gradient supplies the RGB of each pixel and this color only
        // contributes its opaque alpha.
        wallpaperPaint.setColor(0xFF800000);
        wallpaperPaint.setShader(getGradient1());
        // Order matters: later shapes paint over earlier ones wherever they overlap, so a new
        // shape must be placed in this sequence by the layer it belongs to.
        canvas.drawPath(getBezierPath(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient2());
        canvas.drawPath(getBezier2Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient3());
        canvas.drawPath(getBezier3Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient4());
        canvas.drawPath(getBezier4Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient5());
        canvas.drawPath(getBezier5Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient6());
        canvas.drawPath(getBezier6Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient7());
        canvas.drawPath(getBezier7Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient8());
        canvas.drawPath(getBezier8Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient9());
        canvas.drawPath(getBezier9Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient10());
        canvas.drawPath(getBezier10Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient11());
        canvas.drawPath(getBezier11Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient12());
        canvas.drawPath(getBezier12Path(), wallpaperPaint);

        wallpaperPaint.setShader(getGradient13());
        canvas.drawPath(getBezier13Path(), wallpaperPaint);

        // Drawn last so the sheen tints every shape beneath it, and over the full 800 by 1280
        // rectangle so it also covers any slivers the curved shapes leave near the edges.
        wallpaperPaint.setShader(getGradient14());
        canvas.drawPath(getBezier14Path(), wallpaperPaint);
    }

    /**
     * A plain rectangle covering the whole artwork; it carries the overlay gradient rather than a
     * shape of its own.
     */
    private Path getBezier14Path() {
        if (bezier14Path == null) {
            bezier14Path = new Path();
            bezier14Path.moveTo(0, 0);
            bezier14Path.lineTo(800, 0);
            bezier14Path.lineTo(800, 1280);
            bezier14Path.lineTo(0, 1280);
            bezier14Path.close();
        }
        return bezier14Path;
    }

    /**
     * Top band of the artwork: it runs along the top edge from x 0.64 to 797.75 and down both
     * sides, and its lower border is a wavy line of two humps.
     */
    private Path getBezierPath() {
        if (bezierPath == null) {
            bezierPath = new Path();
            // Each curve's endpoint is the start of the next; neighbouring shapes reuse these same
            // points with the curves reversed, so edges meet without gaps.
            bezierPath.moveTo(264.93f, 420.20f);
            bezierPath.cubicTo(276.90f, 397.88f, 288.87f, 376.05f, 300.82f, 355.21f);
            bezierPath.cubicTo(387.63f, 203.69f, 472.43f, 255.47f, 555.65f, 356.86f);
            bezierPath.cubicTo(561.12f, 340.71f, 566.63f, 324.04f, 572.17f, 306.73f);
            bezierPath.cubicTo(669.72f, 10.34f, 733.05f, 64.25f, 797.75f, 206.80f);
            bezierPath.lineTo(797.75f, 0.87f);
            bezierPath.lineTo(0.64f, 0.87f);
            bezierPath.lineTo(0.64f, 200.62f);
            bezierPath.cubicTo(96.79f, 257.82f, 193.55f, 330.24f, 264.93f, 420.20f);
            bezierPath.close();
        }
        return bezierPath;
    }

    /**
     * Right-hand piece beneath the top band; its first and last curves are the top band's curves
     * between (572.17, 306.73) and (797.75, 206.8) traced backwards.
     */
    private Path getBezier2Path() {
        if (bezier2Path == null) {
            bezier2Path = new Path();
            bezier2Path.moveTo(572.17f, 306.73f);
            bezier2Path.cubicTo(566.63f, 324.04f, 561.12f, 340.71f, 555.65f, 356.86f);
            bezier2Path.cubicTo(603.08f, 414.63f, 650.01f, 488.45f, 696.50f, 549.99f);
            bezier2Path.cubicTo(731.43f, 528.12f, 765.21f, 499.48f, 797.77f, 466.11f);
            bezier2Path.lineTo(797.77f, 206.82f);
            bezier2Path.cubicTo(733.05f, 64.25f, 669.72f, 10.32f, 572.17f, 306.73f);
            bezier2Path.close();
        }
        return bezier2Path;
    }

    /**
     * Middle piece under the first hump of the top band, closed off below at (463.94, 583.48), a
     * point shared with the pieces around it.
     */
    private Path getBezier3Path() {
        if (bezier3Path == null) {
            bezier3Path = new Path();
            bezier3Path.moveTo(463.94f, 583.48f);
            bezier3Path.cubicTo(493.32f, 525.39f, 523.82f, 450.82f, 555.64f, 356.86f);
            bezier3Path.cubicTo(472.40f, 255.47f, 387.62f, 203.69f, 300.81f, 355.21f);
            bezier3Path.cubicTo(288.87f, 376.07f, 276.90f, 397.88f, 264.91f, 420.20f);
            bezier3Path.cubicTo(266.43f, 422.12f, 268.05f, 423.96f, 269.53f, 425.88f);
            bezier3Path.cubicTo(335.66f, 511.21f, 400.72f, 560.98f, 463.94f, 583.48f);
            bezier3Path.close();
        }
        return bezier3Path;
    }

    private Path getBezier4Path() {
        if (bezier4Path == null) {
            bezier4Path = new Path();
            bezier4Path.moveTo(696.48f, 549.99f);
            bezier4Path.cubicTo(650.00f, 488.45f, 603.08f, 414.63f, 555.64f, 356.86f);
            bezier4Path.cubicTo(523.81f, 450.82f, 493.32f, 525.39f, 463.94f, 583.48f);
            bezier4Path.cubicTo(545.12f, 612.34f, 623.22f, 595.84f, 696.48f, 549.99f);
            bezier4Path.close();
        }
        return bezier4Path;
    }

    private Path getBezier5Path() {
        if (bezier5Path == null) {
            bezier5Path = new Path();
            bezier5Path.moveTo(797.75f, 653.94f);
            bezier5Path.lineTo(797.75f, 466.09f);
            bezier5Path.cubicTo(765.20f, 499.46f, 731.41f, 528.12f, 696.48f, 549.97f);
            bezier5Path.cubicTo(730.47f, 594.97f, 764.22f, 633.24f, 797.75f, 653.94f);
            bezier5Path.close();
        }
        return bezier5Path;
    }

    private Path getBezier6Path() {
        if (bezier6Path == null) {
            bezier6Path = new Path();
            bezier6Path.moveTo(139.70f, 656.31f);
            bezier6Path.cubicTo(140.29f, 657.04f, 140.86f, 657.70f, 141.45f, 658.43f);
            bezier6Path.cubicTo(182.27f, 580.93f, 223.64f, 497.19f, 264.91f, 420.20f);
            bezier6Path.cubicTo(193.55f, 330.24f, 96.78f, 257.82f, 0.64f, 200.62f);
            bezier6Path.lineTo(0.64f, 668.47f);
            bezier6Path.cubicTo(61.47f, 631.69f, 110.84f, 621.61f, 139.70f, 656.31f);
            bezier6Path.close();
        }
        return bezier6Path;
    }

    private Path getBezier7Path() {
        if (bezier7Path == null) {
            bezier7Path = new Path();
            bezier7Path.moveTo(51.84f, 814.92f);
            bezier7Path.cubicTo(81.25f, 769.82f, 111.21f, 715.89f, 141.45f, 658.41f);
            bezier7Path.cubicTo(140.86f, 657.68f, 140.29f, 657.01f, 139.70f, 656.29f);
            bezier7Path.cubicTo(110.84f, 621.61f, 61.45f, 631.67f, 0.64f, 668.45f);
            bezier7Path.lineTo(0.64f, 814.41f);
            bezier7Path.cubicTo(5.97f, 813.91f, 11.32f, 813.48f, 16.68f, 813.34f);
            bezier7Path.cubicTo(28.71f, 813.00f, 40.43f, 813.54f, 51.84f, 814.92f);
            bezier7Path.close();
        }
        return bezier7Path;
    }

    private Path getBezier8Path() {
        if (bezier8Path == null) {
            bezier8Path = new Path();
            bezier8Path.moveTo(51.84f, 814.92f);
            bezier8Path.cubicTo(40.43f, 813.54f, 28.71f, 813.00f, 16.68f, 813.32f);
            bezier8Path.cubicTo(11.33f, 813.46f, 5.99f, 813.89f, 0.64f, 814.39f);
            bezier8Path.lineTo(0.64f, 884.01f);
            bezier8Path.cubicTo(17.49f, 864.74f, 34.56f, 841.44f, 51.84f, 814.92f);
            bezier8Path.close();
        }
        return bezier8Path;
    }

    /**
     * Broad diagonal band across the middle; its top edge repeats the lower borders of the pieces
     * above, and its bottom edge meets (216.91, 904.43), where the lower pieces join.
     */
    private Path getBezier9Path() {
        if (bezier9Path == null) {
            bezier9Path = new Path();
            bezier9Path.moveTo(696.48f, 549.99f);
            bezier9Path.cubicTo(623.21f, 595.84f, 545.10f, 612.34f, 463.94f, 583.48f);
            bezier9Path.cubicTo(399.94f, 709.95f, 341.12f, 758.04f, 285.08f, 756.83f);
            bezier9Path.cubicTo(252.10f, 756.12f, 220.08f, 738.33f, 188.52f, 709.43f);
            bezier9Path.cubicTo(185.37f, 706.54f, 182.22f, 703.53f, 179.07f, 700.42f);
            bezier9Path.cubicTo(172.78f, 694.20f, 166.49f, 687.55f, 160.23f, 680.54f);
            bezier9Path.cubicTo(153.96f, 673.54f, 147.71f, 666.14f, 141.47f, 658.43f);
            bezier9Path.cubicTo(111.21f, 715.89f, 81.25f, 769.84f, 51.86f, 814.94f);
            bezier9Path.cubicTo(115.08f, 822.49f, 169.07f, 855.33f, 216.91f, 904.43f);
            bezier9Path.cubicTo(388.85f, 713.53f, 581.25f, 577.70f, 797.79f, 777.90f);
            bezier9Path.lineTo(797.79f, 653.97f);
            bezier9Path.cubicTo(764.22f, 633.24f, 730.47f, 594.97f, 696.48f, 549.99f);
            bezier9Path.close();
        }
        return bezier9Path;
    }

    private Path getBezier10Path() {
        if (bezier10Path == null) {
            bezier10Path = new Path();
            bezier10Path.moveTo(216.90f, 904.41f);
            bezier10Path.cubicTo(169.07f, 855.31f, 115.07f, 822.47f, 51.84f, 814.92f);
            bezier10Path.cubicTo(34.56f, 841.42f, 17.49f, 864.72f, 0.64f, 884.01f);
            bezier10Path.lineTo(0.64f, 1165.28f);
            bezier10Path.cubicTo(68.96f, 1083.80f, 140.93f, 988.77f, 216.90f, 904.41f);
            bezier10Path.close();
        }
        return bezier10Path;
    }

    private Path getBezier11Path() {
        if (bezier11Path == null) {
            bezier11Path = new Path();
            bezier11Path.moveTo(216.90f, 904.41f);
            // The fill below the diagonal band reaches y 1274.32 rather than 1280, which leaves a
            // thin strip at the bottom covered only by the final overlay.
            bezier11Path.cubicTo(301.18f, 990.88f, 366.36f, 1127.77f, 429.19f, 1266.08f);
            bezier11Path.cubicTo(430.44f, 1268.83f, 432.93f, 1274.30f, 432.93f, 1274.30f);
            bezier11Path.lineTo(797.77f, 1274.32f);
            bezier11Path.lineTo(797.77f, 777.88f);
            bezier11Path.cubicTo(581.21f, 577.68f, 388.81f, 713.51f, 216.90f, 904.41f);
            bezier11Path.close();
        }
        return bezier11Path;
    }

    private Path getBezier12Path() {
        if (bezier12Path == null) {
            bezier12Path = new Path();
            bezier12Path.moveTo(429.19f, 1266.08f);
            bezier12Path.cubicTo(366.36f, 1127.77f, 301.16f, 990.88f, 216.90f, 904.41f);
            bezier12Path.cubicTo(140.93f, 988.77f, 68.96f, 1083.80f, 0.66f, 1165.30f);
            bezier12Path.lineTo(0.66f, 1274.32f);
            bezier12Path.lineTo(432.93f, 1274.30f);
            bezier12Path.cubicTo(432.92f, 1274.30f, 430.44f, 1268.81f, 429.19f, 1266.08f);
            bezier12Path.close();
        }
        return bezier12Path;
    }

    private Path getBezier13Path() {
        if (bezier13Path == null) {
            bezier13Path = new Path();
            bezier13Path.moveTo(160.23f, 680.54f);
            bezier13Path.cubicTo(166.51f, 687.55f, 172.78f, 694.20f, 179.07f, 700.42f);
            bezier13Path.cubicTo(182.22f, 703.53f, 185.37f, 706.54f, 188.52f, 709.43f);
            bezier13Path.cubicTo(220.08f, 738.35f, 252.10f, 756.12f, 285.08f, 756.83f);
            bezier13Path.cubicTo(341.13f, 758.04f, 399.94f, 709.95f, 463.94f, 583.48f);
            bezier13Path.cubicTo(431.40f, 571.90f, 400.06f, 554.64f, 367.00f, 527.93f);
            bezier13Path.cubicTo(335.82f, 502.75f, 303.02f, 469.08f, 270.92f, 427.68f);
            bezier13Path.cubicTo(269.43f, 425.76f, 266.43f, 422.14f, 264.91f, 420.22f);
            bezier13Path.cubicTo(223.62f, 497.21f, 182.27f, 580.95f, 141.45f, 658.45f);
            bezier13Path.cubicTo(147.71f, 666.14f, 153.96f, 673.54f, 160.23f, 680.54f);
            bezier13Path.close();
        }
        return bezier13Path;
    }

    /**
     * Every linear gradient here runs along x, since both y values are 0, so color changes only
     * horizontally. CLAMP extends the end colors beyond the given x range, which matters where the
     * range starts left of 0, as with -132 here.
     */
    private Shader getGradient1() {
        if (gradient1 == null) {
            gradient1 = new LinearGradient(-132, 0f, 932, 0f, 0xFF0091B9, 0xFF0084D1, Shader.TileMode.CLAMP);
        }
        return gradient1;
    }

    private Shader getGradient2() {
        if (gradient2 == null) {
            gradient2 = new LinearGradient(555, 0f, 869, 0f, 0xFF1878B0, 0xFF167DAD, Shader.TileMode.CLAMP);
        }
        return gradient2;
    }

    private Shader getGradient3() {
        if (gradient3 == null) {
            gradient3 = new LinearGradient(264, 0f, 555, 0f, 0xFF0095D9, 0xFF0092D8, Shader.TileMode.CLAMP);
        }
        return gradient3;
    }

    private Shader getGradient4() {
        if (gradient4 == null) {
            gradient4 = new LinearGradient(464, 0f, 696, 0f, 0xFF1F8CCF, 0xFF1689CD, Shader.TileMode.CLAMP);
        }
        return gradient4;
    }

    private Shader getGradient5() {
        if (gradient5 == null) {
            gradient5 = new LinearGradient(693, 0f, 930, 0f, 0xFF1461AE, 0xFF165FAC, Shader.TileMode.CLAMP);
        }
        return gradient5;
    }

    private Shader getGradient6() {
        if (gradient6 == null) {
            // Start and end colors are equal, so this shape is a solid fill even though it goes
            // through a gradient shader.
            gradient6 = new LinearGradient(693, 0f, 930, 0f, 0xFF0072B9, 0xFF0072B9, Shader.TileMode.CLAMP);
        }
        return gradient6;
    }

    private Shader getGradient7() {
        if (gradient7 == null) {
            gradient7 = new LinearGradient(693, 0f, 930, 0f, 0xFF2660B2, 0xFF2660B2, Shader.TileMode.CLAMP);
        }
        return gradient7;
    }

    private Shader getGradient8() {
        if (gradient8 == null) {
            gradient8 = new LinearGradient(693, 0f, 930, 0f, 0xFF2965B7, 0xFF2965B7, Shader.TileMode.CLAMP);
        }
        return gradient8;
    }

    private Shader getGradient9() {
        if (gradient9 == null) {
            gradient9 = new LinearGradient(51, 0f, 930, 0f, 0xFF2965D1, 0xFF1E62C9, Shader.TileMode.CLAMP);
        }
        return gradient9;
    }

    private Shader getGradient10() {
        if (gradient10 == null) {
            gradient10 = new LinearGradient(-132, 0f, 216, 0f, 0xFF2F6DD9, 0xFF3074DF, Shader.TileMode.CLAMP);
        }
        return gradient10;
    }

    private Shader getGradient11() {
        if (gradient11 == null) {
            gradient11 = new LinearGradient(216, 0f, 930, 0f, 0xFF306CD6, 0xFF71A2EE, Shader.TileMode.CLAMP);
        }
        return gradient11;
    }

    private Shader getGradient12() {
        if (gradient12 == null) {
            gradient12 = new LinearGradient(-100, 0f, 432, 0f, 0xFF2D6BD5, 0xFF2F7DE0, Shader.TileMode.CLAMP);
        }
        return gradient12;
    }

    private Shader getGradient13() {
        if (gradient13 == null) {
            gradient13 = new LinearGradient(-100, 0f, 432, 0f, 0xFF0079D9, 0xFF0079D9, Shader.TileMode.CLAMP);
        }
        return gradient13;
    }

    private Shader getGradient14() {
        if (gradient14 == null) {
            // Centred on the middle of the 800 by 1280 artwork. The start color has no alpha byte,
            // so the centre is fully transparent, and it shades to half-transparent white at
            // radius 700. The corners lie about 755 units from the centre (the square root of 400²
            // + 640²), past the radius, so CLAMP holds them at the edge color.
            gradient14 = new RadialGradient(400, 640, 700, 0xFFFFFF, 0x80FFFFFF, Shader.TileMode.CLAMP);
        }
        return gradient14;
    }

    /**
     * Anti-aliasing smooths the curved edges where neighbouring shapes meet.
     */
    private Paint getWallpaperPaint() {
        if (wallpaperPaint == null) {
            wallpaperPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {};
        }
        return wallpaperPaint;
    }
}
