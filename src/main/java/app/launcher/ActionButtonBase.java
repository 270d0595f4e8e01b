/*
 * Declares, without any implementation, the getters and setters a subclass must supply for a
 * button's tint and ripple colour lists, border drawable and colours, elevations, content rect,
 * compat padding, shadow delegate and background drawable. It also declares hooks to refresh or
 * jump drawable state and to react to padding or shadow changes. No fields or constructors exist,
 * so every value and the meaning of each call live in the subclass.
 */
package app.launcher;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import com.google.android.material.shadow.ShadowViewDelegate;

/**
 * Package-private and fully abstract, so only classes inside app.launcher can extend it, and no
 * instance exists until a subclass supplies every member.
 */
abstract class ActionButtonBase {

    abstract ColorStateList getBackgroundTintList();

    abstract BorderDrawable getBorderDrawable();

    abstract float getElevation();

    abstract Rect getContentRect();

    abstract ColorStateList getRippleColor();

    abstract ColorStateList getBorderColorList();

    abstract ColorStateList getBorderColor();

    abstract ColorStateList getSupportTintList();

    abstract float getPressedElevation();

    abstract int getMaxElevation();

    abstract ShadowViewDelegate getShadowListener();

    abstract Drawable getBackgroundDrawable();

    abstract boolean isCompatPaddingEnabled();

    abstract boolean isOrWillBeShown();

    abstract void setBackgroundTintList(final ColorStateList colorStateList);

    abstract void setPaddingValues(final int left, final int top);

    abstract void setShadowEnabled(final boolean enabled);

    abstract void setShadowListener(final ShadowViewDelegate listener);

    abstract void setRippleColor(final ColorStateList colorStateList);

    abstract void setBorderColor(final ColorStateList list);

    abstract void setBorderTint(final ColorStateList list);

    abstract void setBackgroundTint(final ColorStateList list);

    abstract void setImageSize(final int size);

    abstract void setContentBackground(final Drawable drawable);

    abstract int getSizeDimension();

    abstract void setHoverElevation(final float elevation);

    abstract void setCompatPaddingEnabled(final boolean enabled);

    abstract void setElevation(final float elevation);

    abstract void refreshDrawableState();

    abstract void updatePadding();

    abstract void jumpDrawableToCurrentState();

    abstract void onPaddingUpdated();

    abstract void onCompatShadowChanged();

}
