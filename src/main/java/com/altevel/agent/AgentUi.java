/*
 * Builds the app's views in code, with no XML layouts. It provides a fixed palette, dp conversion,
 * rounded backgrounds with ripples, text, buttons, fields, badges, avatars, layout helpers, empty
 * states and section headers. Each helper creates views from the one Context given at
 * construction. The nested Icon view draws line glyphs on a 24-unit grid that scales to whatever
 * size and padding it gets. Callers pass the layout to add into, and every size argument is in dp.
 */
package com.altevel.agent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class AgentUi
{
    /**
     * Colors are ARGB ints with full alpha. LINE is reused for card strokes and divider lines.
     */
    static final int WHITE = 0xffffffff, CREAM = 0xfffaf9f3, ROSE = 0xfff9eae6, SAGE = 0xffe4eadc, LINE = 0xffdce3dc;
    static final int INK = 0xff172e31, MUTED = 0xff657579, FOREST = 0xff214f45, AMBER = 0xff866222, RED = 0xff9e403a;

    final Context c;
    final Typeface font;

    AgentUi(Context context)
    {
        c = context;
        // The font is loaded once here and reused by every text helper, so all views share the
        // same typeface.
        font = c.getResources().getFont(R.font.inter);
    }

    int dp(float value)
    {
        // Rounds to whole pixels; for example, at density 2.75, dp(18) is round(49.5), which is 50
        // px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    GradientDrawable shape(int color, int radius, boolean stroke)
    {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        // The stroke is always 1 dp in LINE color; radius is given in dp and converted here.
        if (stroke) value.setStroke(dp(1), LINE);
        return value;
    }

    void ripple(View view, int color, int radius, boolean stroke)
    {
        // The ripple color is FOREST at low alpha. The mask is a white shape with the same radius,
        // which clips the ripple to the rounded corners.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22214f45), shape(color, radius, stroke), shape(WHITE, radius, false)));
    }

    TextView text(String value, int size, int color, boolean bold)
    {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Weight 600 gives semibold, and 400 gives regular, from the same loaded font.
        view.setTypeface(Typeface.create(font, bold ? 600 : 400, false));
        view.setIncludeFontPadding(false);
        // Adds a fixed 3 dp between lines on top of the normal line height.
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    LinearLayout column()
    {
        LinearLayout value = new LinearLayout(c);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centers children vertically.
     */
    LinearLayout row()
    {
        LinearLayout value = new LinearLayout(c);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    LinearLayout card()
    {
        LinearLayout value = column();
        value.setPadding(dp(18), dp(18), dp(18), dp(18));
        value.setBackground(shape(WHITE, 20, true));
        return value;
    }

    void add(LinearLayout parent, View child, int topDp)
    {
        // Children span the parent's width; topDp is the only spacing applied.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topDp);
        parent.addView(child, p);
    }

    void weight(LinearLayout parent, View child)
    {
        // Zero width with weight 1 makes the child share leftover row space. Only an exact View
        // instance, used as a spacer, gets a 1 px height; any subclass wraps its content.
        parent.addView(child, new LinearLayout.LayoutParams(0, child.getClass() == View.class ? 1 : LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    void space(LinearLayout parent, int height)
    {
        // A 1 px wide blank view that adds only vertical space.
        parent.addView(new View(c), new LinearLayout.LayoutParams(1, dp(height)));
    }

    View line()
    {
        View value = new View(c);
        value.setBackgroundColor(LINE);
        value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        return value;
    }

    /**
     * Badges stay on one line and end with an ellipsis when too long.
     */
    TextView badge(String value, int color, int background)
    {
        TextView view = text(value, 11, color, true);
        view.setPadding(dp(9), dp(5), dp(9), dp(5));
        view.setBackground(shape(background, 8, false));
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    TextView avatar(String name, int size)
    {
        StringBuilder value = new StringBuilder();
        // Takes the first letter of up to two words; for example, "Ana Maria Lopes" gives "AM". A
        // blank name yields empty text.
        for (String part : name.trim().split("\\s+")) { if (!part.isEmpty()) value.append(part.charAt(0)); if (value.length() == 2) break; }
        // Integer division ties text size and corner radius to the tile; for example, a 48 dp
        // avatar gets 16 sp text and a 16 dp radius.
        TextView view = text(value.toString().toUpperCase(Locale.ROOT), size / 3, FOREST, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(shape(SAGE, size / 3, false));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        // Hidden from accessibility services, so only the initials' surrounding views are
        // announced.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    Button button(String title, boolean primary, Runnable action)
    {
        Button button = new Button(c);
        button.setText(title);
        button.setTypeface(Typeface.create(font, 600, false));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? WHITE : FOREST);
        // Both the TextView and the View minimum height are set, so the 52 dp floor holds.
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Removing the state list animator drops the default press elevation, so the flat ripple
        // background is the only press feedback.
        button.setStateListAnimator(null);
        // A primary button is filled FOREST with white text; a secondary one is white with a LINE
        // stroke and FOREST text.
        ripple(button, primary ? FOREST : WHITE, 14, !primary);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    EditText field(String hint, String value, int type)
    {
        EditText input = new EditText(c);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(14), dp(14), dp(14), dp(14));
        input.setMinHeight(dp(52));
        // type takes InputType flags, such as text or phone.
        input.setInputType(type);
        input.setTypeface(font);
        input.setText(value);
        input.setHint(hint);
        input.setBackground(shape(WHITE, 12, true));
        input.setSelectAllOnFocus(false);
        return input;
    }

    View iconButton(String kind, String contentDescription, boolean primary, Runnable action)
    {
        FrameLayout parent = new FrameLayout(c);
        parent.setMinimumHeight(dp(48));
        // Keeps the touch target at least 48 dp square even though the glyph is 22 dp.
        parent.setMinimumWidth(dp(48));
        parent.setFocusable(true);
        parent.setClickable(true);
        // The description sits on the clickable container because Icon itself is hidden from
        // accessibility.
        parent.setContentDescription(contentDescription);
        ripple(parent, primary ? FOREST : WHITE, 14, !primary);
        parent.addView(new Icon(c, kind, primary ? WHITE : FOREST), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        parent.setOnClickListener(v -> action.run());
        return parent;
    }

    void empty(LinearLayout parent, String icon, String title, String body)
    {
        LinearLayout value = column();
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(20), dp(36), dp(20), dp(36));
        Icon glyph = new Icon(c, icon, FOREST);
        glyph.setBackground(shape(SAGE, 16, false));
        glyph.setPadding(dp(13), dp(13), dp(13), dp(13));
        // In a 56 dp tile, 13 dp padding on each side leaves a 30 dp drawing area, and Icon scales
        // its grid to that area.
        value.addView(glyph, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView heading = text(title, 18, INK, true);
        heading.setGravity(Gravity.CENTER);
        add(value, heading, 16);
        TextView detail = text(body, 14, MUTED, false);
        detail.setGravity(Gravity.CENTER);
        add(value, detail, 8);
        add(parent, value, 12);
    }

    void section(LinearLayout parent, String title, String subtitle)
    {
        LinearLayout value = column();
        add(value, text(title, 20, INK, true), 0);
        // The subtitle row is skipped for an empty string, so there is no 7 dp gap.
        if (!subtitle.isEmpty()) add(value, text(subtitle, 13, MUTED, false), 7);
        add(parent, value, 24);
    }

    /**
     * Draws one outline glyph chosen by kind in a single color. It holds no state besides its
     * paint, kind and color.
     */
    static final class Icon extends View
    {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        final int color;

        Icon(Context context, String value, int stroke)
        {
            super(context);
            kind = value;
            color = stroke;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void line(Canvas canvas, float... points)
        {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            // Reads the remaining values as x,y pairs, joined by straight segments from the first
            // point.
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, paint);
        }

        void rect(Canvas canvas, float left, float top, float right, float bottom, float radius)
        {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        @Override protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            canvas.save();
            // Glyphs are drawn on a 24x24 grid inside the padding
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // Maps the 24-unit grid onto the content box; for example, 44 px with no padding gives
            // a scale of 44/24, about 1.83 px per unit.
            canvas.scale((getWidth() - getPaddingLeft() - getPaddingRight()) / 24f, (getHeight() - getPaddingTop() - getPaddingBottom()) / 24f);
            paint.setColor(color);
            // The stroke width is in grid units, so it scales with the glyph size.
            paint.setStrokeWidth(1.7f);
            // Stroke style makes every circle, arc and rectangle an outline, including the small
            // dot circles.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (kind)
            {
                case "leads": rect(canvas, 3, 3, 21, 21, 5); canvas.drawCircle(9, 9, 2.4f, paint); canvas.drawArc(5, 13, 13, 20, 190, 160, false, paint); line(canvas, 15, 8, 18, 8); line(canvas, 15, 12, 18, 12); break;
                case "pipeline": rect(canvas, 3, 4, 8, 20, 2); rect(canvas, 10, 4, 15, 15, 2); rect(canvas, 17, 4, 22, 11, 2); break;
                case "tasks": rect(canvas, 4, 4, 20, 21, 3); rect(canvas, 9, 2, 15, 6, 2); line(canvas, 8, 12, 10, 14, 15, 9); line(canvas, 8, 17, 16, 17); break;
                case "calendar": rect(canvas, 3, 5, 21, 21, 4); line(canvas, 3, 10, 21, 10); line(canvas, 8, 2, 8, 7); line(canvas, 16, 2, 16, 7); canvas.drawCircle(9, 15, 1, paint); line(canvas, 14, 15, 17, 15); break;
                case "phone": Path phone = new Path(); phone.moveTo(7, 3); phone.lineTo(3, 5); phone.cubicTo(2, 13, 11, 22, 19, 21); phone.lineTo(21, 17); phone.lineTo(16, 14); phone.lineTo(13, 16); phone.cubicTo(11, 15, 9, 13, 8, 11); phone.lineTo(10, 8); phone.close(); canvas.drawPath(phone, paint); break;
                case "back": line(canvas, 14, 5, 7, 12, 14, 19); line(canvas, 7, 12, 21, 12); break;
                case "next": line(canvas, 9, 5, 16, 12, 9, 19); break;
                case "search": canvas.drawCircle(10, 10, 6, paint); line(canvas, 15, 15, 21, 21); break;
                case "filter": line(canvas, 4, 6, 20, 6); line(canvas, 7, 12, 17, 12); line(canvas, 10, 18, 14, 18); break;
                case "grid": rect(canvas, 3, 3, 10, 10, 2); rect(canvas, 14, 3, 21, 10, 2); rect(canvas, 3, 14, 10, 21, 2); rect(canvas, 14, 14, 21, 21, 2); break;
                // Draws three rows, at y values 5, 12 and 19.
                case "list": for (int y = 5; y <= 19; y += 7) { canvas.drawCircle(4, y, .6f, paint); line(canvas, 9, y, 21, y); } break;
                case "clock": canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 6, 12, 12, 16, 14); break;
                case "check": line(canvas, 5, 12, 10, 17, 20, 6); break;
                case "edit": line(canvas, 4, 16, 16, 4, 20, 8, 8, 20, 4, 20, 4, 16); line(canvas, 13, 7, 17, 11); break;
                case "mail": rect(canvas, 2, 4, 22, 20, 4); line(canvas, 3, 6, 12, 13, 21, 6); break;
                case "video": rect(canvas, 2, 6, 16, 19, 3); line(canvas, 16, 10, 22, 6, 22, 19, 16, 15); break;
                case "eye": Path eye = new Path(); eye.moveTo(2, 12); eye.quadTo(12, -1, 22, 12); eye.quadTo(12, 25, 2, 12); canvas.drawPath(eye, paint); canvas.drawCircle(12, 12, 3, paint); break;
                case "shield": line(canvas, 12, 2, 21, 6, 20, 15, 12, 22, 4, 15, 3, 6, 12, 2); line(canvas, 8, 12, 11, 15, 16, 9); break;
                case "sync": canvas.drawArc(4, 4, 20, 20, 220, 220, false, paint); line(canvas, 20, 4, 20, 9, 15, 9); line(canvas, 4, 20, 4, 15, 9, 15); break;
                case "bell": canvas.drawArc(6, 3, 18, 17, 180, 180, false, paint); line(canvas, 6, 10, 6, 16, 3, 19, 21, 19, 18, 16, 18, 10); canvas.drawArc(9, 18, 15, 23, 0, 180, false, paint); break;
                case "chat": rect(canvas, 3, 3, 21, 17, 4); line(canvas, 7, 17, 7, 22, 12, 17); line(canvas, 7, 8, 17, 8); line(canvas, 7, 12, 14, 12); break;
                case "presence": canvas.drawCircle(12, 12, 9, paint); line(canvas, 7, 12, 10, 15, 17, 8); break;
                // Draws eight ticks 45 degrees apart, each running from radius 8 to radius 11.
                case "settings": canvas.drawCircle(12, 12, 8, paint); canvas.drawCircle(12, 12, 3, paint); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; line(canvas, 12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8, 12 + (float) Math.cos(a) * 11, 12 + (float) Math.sin(a) * 11); } break;
                case "logout": line(canvas, 10, 3, 4, 3, 4, 21, 10, 21); line(canvas, 9, 12, 22, 12); line(canvas, 17, 7, 22, 12, 17, 17); break;
                case "info": canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 11, 12, 17); canvas.drawCircle(12, 7, .6f, paint); break;
                // Any unrecognized kind falls back to a plain circle instead of drawing nothing.
                default: canvas.drawCircle(12, 12, 8, paint);
            }
            // Undoes the translate and scale so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }
}
