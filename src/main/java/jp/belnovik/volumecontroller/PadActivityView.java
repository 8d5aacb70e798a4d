/*
 * Renders a feedback overlay for a touch pad entirely from static fields of PadActivity, so it
 * keeps no state of its own and shows whatever those fields hold at redraw time. onDraw clears to
 * black and writes the non-empty labels as green text, paired around the screen's horizontal
 * centre. It then draws red guide lines, a magenta segment and radial glow circles, chosen by the
 * move flags and counters. Layers are painted in that order, so later shapes cover earlier text.
 */
package jp.belnovik.volumecontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

class PadActivityView extends View {

	public PadActivityView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		// Labels come in pairs sharing one baseline. The first is right-aligned so it ends at
		// disp_size.x / 2, the second left-aligned so it starts there; on a 1080-wide display both
		// meet at x = 540.
		if (!PadActivity.tL1.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// Baselines step by 48 from 48 to 336 with text size 44, leaving a small gap between
			// rows. An empty label is skipped and leaves its half of the row blank.
			canvas.drawText(PadActivity.tL1 + " ← ", PadActivity.disp_size.x / 2, 48, textPaint);
		}
		if (!PadActivity.tR1.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" → " + PadActivity.tR1, PadActivity.disp_size.x / 2, 48, textPaint);
		}
		if (!PadActivity.tD1.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(PadActivity.tD1 + " ↓ ", PadActivity.disp_size.x / 2, 96, textPaint);
		}
		if (!PadActivity.tU1.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" ↑ " + PadActivity.tU1, PadActivity.disp_size.x / 2, 96, textPaint);
		}
		if (!PadActivity.tL2.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(PadActivity.tL2 + " ⇇ ", PadActivity.disp_size.x / 2, 144, textPaint);
		}
		if (!PadActivity.tR2.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" ⇉ " + PadActivity.tR2, PadActivity.disp_size.x / 2, 144, textPaint);
		}
		if (!PadActivity.tD2.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(PadActivity.tD2 + " ⇊ ", PadActivity.disp_size.x / 2, 192, textPaint);
		}
		if (!PadActivity.tU2.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" ⇈ " + PadActivity.tU2, PadActivity.disp_size.x / 2, 192, textPaint);
		}
		if (!PadActivity.tH1.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(PadActivity.tH1 + " ◎ ", PadActivity.disp_size.x / 2, 240, textPaint);
		}
		if (!PadActivity.tH2.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" ◎◎ " + PadActivity.tH2, PadActivity.disp_size.x / 2, 240, textPaint);
		}
		if (!PadActivity.tO.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(PadActivity.tO + " →← ", PadActivity.disp_size.x / 2, 288, textPaint);
		}
		if (!PadActivity.tI.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(" ←→ " + PadActivity.tI, PadActivity.disp_size.x / 2, 288, textPaint);
		}
		// This label has no partner, so it is centred on its own on the last row.
		if (!PadActivity.tT.isEmpty()) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.GREEN);
			textPaint.setTextSize(44);
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("○ " + PadActivity.tT, PadActivity.disp_size.x / 2, 336, textPaint);
		}

		// Full-height vertical lines mark x positions. const_move_count must be at least 1 for the
		// line through last and at least 2 to add one through last2.
		if (PadActivity.move_x && PadActivity.const_move_count > 0) {
			{
				Paint linePaint = new Paint();
				linePaint.setColor(Color.RED);
				canvas.drawLine(PadActivity.last.x, 0, PadActivity.last.x, PadActivity.disp_size.y, linePaint);
			}
			if (PadActivity.const_move_count > 1) {
				Paint linePaint = new Paint();
				linePaint.setColor(Color.RED);
				canvas.drawLine(PadActivity.last2.x, 0, PadActivity.last2.x, PadActivity.disp_size.y, linePaint);
			}
		}
		// Same rule as the vertical lines, but full-width horizontal lines at the y positions.
		if (PadActivity.move_y && PadActivity.const_move_count > 0) {
			{
				Paint linePaint = new Paint();
				linePaint.setColor(Color.RED);
				canvas.drawLine(0, PadActivity.last.y, PadActivity.disp_size.x, PadActivity.last.y, linePaint);
			}
			if (PadActivity.const_move_count > 1) {
				Paint linePaint = new Paint();
				linePaint.setColor(Color.RED);
				canvas.drawLine(0, PadActivity.last2.y, PadActivity.disp_size.x, PadActivity.last2.y, linePaint);
			}
		}
		// A single magenta segment joins last and last2 whenever move_count is positive.
		if (PadActivity.move_s && PadActivity.move_count > 0) {
			Paint linePaint = new Paint();
			linePaint.setColor(Color.MAGENTA);
			canvas.drawLine(PadActivity.last.x, PadActivity.last.y, PadActivity.last2.x, PadActivity.last2.y, linePaint);
		}
		// The three glow branches are exclusive. With move_h and a tap the glows are red and the
		// first is centred on start. Otherwise a positive move_count gives yellow glows at last,
		// and otherwise a tap alone gives one translucent yellow glow at start.
		if (PadActivity.move_h && PadActivity.tap_count > 0) {
			{
				Paint p = new Paint();
				// Radius scales with disp_scale: 72 units at disp_scale 2.0 gives 144 px. The
				// gradient fades from full colour at the centre to transparent at the rim, and
				// CLAMP keeps the rest transparent.
				RadialGradient pg = new RadialGradient(PadActivity.start.x, PadActivity.start.y, 72 * PadActivity.disp_scale, Color.RED, Color.TRANSPARENT, Shader.TileMode.CLAMP);
				p.setDither(true);
				p.setShader(pg);
				canvas.drawCircle(PadActivity.start.x, PadActivity.start.y, 72 * PadActivity.disp_scale, p);
			}
			// The second red glow is gated by move_count, not tap_count.
			if (PadActivity.move_count > 1) {
				Paint p = new Paint();
				RadialGradient pg = new RadialGradient(PadActivity.last2.x, PadActivity.last2.y, 72 * PadActivity.disp_scale, Color.RED, Color.TRANSPARENT, Shader.TileMode.CLAMP);
				p.setDither(true);
				p.setShader(pg);
				canvas.drawCircle(PadActivity.last2.x, PadActivity.last2.y, 72 * PadActivity.disp_scale, p);
			}
		} else if (PadActivity.move_count > 0) {
			{
				Paint p = new Paint();
				RadialGradient pg = new RadialGradient(PadActivity.last.x, PadActivity.last.y, 72 * PadActivity.disp_scale, Color.YELLOW, Color.TRANSPARENT, Shader.TileMode.CLAMP);
				p.setDither(true);
				p.setShader(pg);
				canvas.drawCircle(PadActivity.last.x, PadActivity.last.y, 72 * PadActivity.disp_scale, p);
			}
			if (PadActivity.move_count > 1) {
				Paint p = new Paint();
				RadialGradient pg = new RadialGradient(PadActivity.last2.x, PadActivity.last2.y, 72 * PadActivity.disp_scale, Color.YELLOW, Color.TRANSPARENT, Shader.TileMode.CLAMP);
				p.setDither(true);
				p.setShader(pg);
				canvas.drawCircle(PadActivity.last2.x, PadActivity.last2.y, 72 * PadActivity.disp_scale, p);
			}
		} else if (PadActivity.tap_count > 0) {
			Paint p = new Paint();
			// 0x8FFFFF00 is yellow with alpha 0x8F (143 of 255, about 56% opaque), dimmer than the
			// opaque yellow used while moving.
			RadialGradient pg = new RadialGradient(PadActivity.start.x, PadActivity.start.y, 72 * PadActivity.disp_scale, 0x8FFFFF00, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			p.setDither(true);
			p.setShader(pg);
			canvas.drawCircle(PadActivity.start.x, PadActivity.start.y, 72 * PadActivity.disp_scale, p);
		}
	}
}
