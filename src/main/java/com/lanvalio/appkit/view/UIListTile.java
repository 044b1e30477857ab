/*
 * A list row view that inflates a fixed layout holding three text lines, an avatar and an info
 * image, and fills them from XML attributes. The constructor counts the text lines that were given
 * and hides an absent second or third line. That count later drives onMeasure, which forces one of
 * three fixed row heights. The avatar drawable is tinted with the given color or the accent color.
 * The setText methods change text after construction but never change visibility or the line
 * count.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

public class UIListTile extends RelativeLayout {

  private TextView text1 = null;

  private TextView text2 = null;

  private TextView text3 = null;

  private ImageView avatar = null;

  private ImageView info = null;

  /**
   * Number of text lines shown, from 1 to 3. It starts at 1 because the first line is always
   * shown, and the constructor adds one for each present Text2 or Text3 attribute.
   */
  private int nrLines = 1;

  public UIListTile(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater.from(context).inflate(R.layout.ui_list_tile, this);

    text1 = (TextView) findViewById(R.id.uilist_tile_text1);
    text2 = (TextView) findViewById(R.id.uilist_tile_text2);
    text3 = (TextView) findViewById(R.id.uilist_tile_text3);
    avatar = (ImageView) findViewById(R.id.uilist_tile_avatar);
    info = (ImageView) findViewById(R.id.uilist_tile_info);

    // defStyleAttr is passed so a theme-supplied default style is applied; the array is recycled
    // once all reads are done.
    TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.UIListTile,
        defStyleAttr, 0);

    int indexText1 = R.styleable.UIListTile_Text1;
    if (styles.hasValue(indexText1)) {
      text1.setText(styles.getText(indexText1));
    } else {
      // Without Text1 the first line is shown empty rather than hidden, so it still counts toward
      // nrLines.
      text1.setText("");
    }

    int indexText2 = R.styleable.UIListTile_Text2;
    if (styles.hasValue(indexText2)) {
      // Example: Text2 alone gives nrLines 2 and list1_item_height. Text3 without Text2 also gives
      // 2, with the second line GONE.
      nrLines++;
      text2.setText(styles.getText(indexText2));
    } else {
      text2.setVisibility(View.GONE);
    }

    int indexText3 = R.styleable.UIListTile_Text3;
    if (styles.hasValue(indexText3)) {
      nrLines++;
      text3.setText(styles.getText(indexText3));
    } else {
      text3.setVisibility(View.GONE);
    }

    if (styles.hasValue(R.styleable.UIListTile_avatarSRC)) {
      Drawable avatarSRC = styles.getDrawable(R.styleable.UIListTile_avatarSRC);
      // -1 marks "no color"; an unconvertible value throws UnsupportedOperationException, which is
      // swallowed and leaves -1. Because -1 is 0xFFFFFFFF, an opaque white avatarColor also falls
      // back to the accent color.
      int avatarColor = -1;
      if (styles.hasValue(R.styleable.UIListTile_avatarColor)) {
        try {
          avatarColor = styles.getColor(R.styleable.UIListTile_avatarColor, -1);
        } catch (UnsupportedOperationException ignore) {}
      }
      avatarColor = avatarColor == -1 ? getResources().getColor(R.color.colorAccent) : avatarColor;
      UIUtils.setDrawableColorFilter(avatarSRC, avatarColor);
      avatar.setImageDrawable(avatarSRC);
    } else {
      avatar.setImageDrawable(null);
    }

    // Recycled after the last read; the TypedArray must not be used afterwards.
    styles.recycle();
  }

  public UIListTile(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }

  /**
   * Splits and rebuilds the spec with the same mode and size, so the width constraint passes
   * through unchanged.
   */
  private int measureWidth(int widthMeasureSpec) {
    int specMode = MeasureSpec.getMode(widthMeasureSpec);
    int specSize = MeasureSpec.getSize(widthMeasureSpec);
    return MeasureSpec.makeMeasureSpec(specSize, specMode);
  }

  /**
   * Ignores the parent's height spec and returns EXACTLY with a height chosen by nrLines: 3 uses
   * list2_item_height, 2 uses list1_item_height, and anything else uses list0_item_height.
   */
  private int measureHeight(int heightMeasureSpec) {
    final int height;
    if (nrLines == 3) {
      height = getResources().getDimensionPixelSize(R.dimen.list2_item_height);
    } else if (nrLines == 2) {
      height = getResources().getDimensionPixelSize(R.dimen.list1_item_height);
    } else {
      height = getResources().getDimensionPixelSize(R.dimen.list0_item_height);
    }
    return MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
  }

  /**
   * The setters leave visibility alone, so text set on a line hidden at construction stays
   * invisible and the measured height stays the same.
   */
  public void setText1(CharSequence text1) {
    if (this.text1 == null) {
      return;
    }
    this.text1.setText(text1);
  }

  public void setText2(CharSequence text2) {
    if (this.text2 == null) {
      return;
    }
    this.text2.setText(text2);
  }

  public void setText3(CharSequence text3) {
    if (this.text3 == null) {
      return;
    }
    this.text3.setText(text3);
  }
}
