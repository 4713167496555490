/*
 * Draws a grouped bar chart that animates from the previous data to new data. plot reads optional
 * "labels", "serieLabels" and "series" entries from a map, keeps the old series for the animation,
 * and restarts a 0 to 100 animator that redraws on every step. onDraw works out the inner width
 * and the column width, then saveAndRestore draws the bars of each series, the column labels once
 * and a legend entry for each series. Bar heights are percentages of highestValue, which only ever
 * grows across plot calls. In the layout editor a fixed week of data is drawn at full progress.
 */
package capture.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import capture.app.R;
import capture.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BarChart extends View implements View.OnTouchListener
{
	private int numColumns;
	private int numBars;
	private float columnWidth;
	private String[] labels;
	private String[] serieLabels;

	private long[][] series;
	private long[][] prevSeries;

	private int viewRadius = 16;
	private int fontSize   = 30;

	/**
	 * Colours are chosen by series index modulo the list size, so with five colours series 6 uses
	 * colour 1.
	 */
	private ArrayList<Integer> serieColors = new ArrayList<>(Arrays.asList(Color.rgb(91, 123, 239),
			Color.rgb(255, 100, 85),
			getResources().getColor(R.color.CaptureBlue500),
			getResources().getColor(R.color.CaptureGreen500),
			getResources().getColor(R.color.CaptureGrey500)));

	private Integer textColor = Color.BLACK;
	private Integer secondaryTextColor = Color.GRAY;

	private boolean roundedBars = false;

	private float boundary;
	private long highestValue = 0;
	private long lowestValue = 0;

	/**
	 * Progress runs from 0 to 100 and multiplies a bar's 0 to 1 fraction of highestValue, which
	 * gives the percentage drawBar expects.
	 */
	ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 100.0f);
	private float progress;

	public BarChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setOutlineProvider(new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), viewRadius);
			}
		});

		setClipToOutline(true);

		// The preview never runs the animator, so progress is set to 100 directly and bars show
		// their final height.
		if (isInEditMode())
		{
			HashMap dummyData = new HashMap();

			long[][] series = {{1000,  2000,  3000,  4000,  3000,  2000,  1000}};
			dummyData.put("labels", new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"});
			dummyData.put("series", series);

			setRoundedBars().plot(dummyData);
			progress = 100.0f;
		}
		else
		{
			this.animator.setDuration(1600);
			this.animator.setInterpolator(new FastOutSlowInInterpolator());
			this.animator.addUpdateListener(animation ->
			{
				progress = (float) animation.getAnimatedValue();
				invalidate();
			});
		}
	}

	/**
	 * Each key is optional and a missing one keeps the earlier value. An empty "series" array is
	 * stored, the method returns before starting the animator, and onDraw then draws nothing.
	 */
	public void plot(HashMap map)
	{
		prevSeries = series;

		if (map.containsKey("labels")) labels       = (String[])   map.get("labels");
		if (map.containsKey("serieLabels")) serieLabels = (String[])   map.get("serieLabels");

		if (map.containsKey("series"))
		{
			series = (long[][])   map.get("series");
			if (series.length == 0) return;
			if (prevSeries == null || prevSeries.length < series.length
					|| prevSeries[0].length < series[0].length)
			{
				// Without previous values of a fitting shape they are all zero, so every bar grows
				// from the baseline.
				prevSeries = new long[series.length][series[0].length];
			}
			// numBars counts every bar in all series. For example, 2 series of 7 columns give 14.
			numColumns = series[0].length;
			numBars = series[0].length * series.length;

			// highestValue and lowestValue are never reset, so they hold the extremes of every
			// series plotted so far.
			for (long[] longs : series)
			{
				for (long aLong : longs)
				{
					if (aLong > highestValue) highestValue = aLong;
					else if (aLong < lowestValue) lowestValue = aLong;
				}
			}
		}

		this.animator.start();
	}

	/**
	 * The setters return this so calls can be chained, as the preview does with
	 * setRoundedBars().plot(...).
	 */
	public BarChart setRoundedBars(boolean state)
	{
		this.roundedBars = state;
		return this;
	}

	public BarChart setRoundedBars()
	{
		return setRoundedBars(true);
	}

	/**
	 * The list is used as given and must not be empty, because colour lookup takes the index
	 * modulo its size.
	 */
	public BarChart setSerieColors(ArrayList colors)
	{
		this.serieColors = colors;
		return this;
	}

	public BarChart setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		return this;
	}

	public BarChart setTextColor(int color)
	{
		this.textColor = color;
		return this;
	}

	/**
	 * Centres the label under its column but keeps its left edge at most one bar width inside the
	 * boundary. With columnWidth 100, index 2, text 40 wide and no padding, left is 200 + 50 - 20
	 * = 230.
	 */
	private void drawLabel(Canvas canvas, int index)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(textColor);
		paint.setTextSize(this.fontSize);
		String label = labels[index];
		float textBounds = paint.measureText(label);

		float bOffset = boundary - getBarWidth();
		float left = getPaddingStart() + (columnWidth * index) + (columnWidth / 2) - (textBounds / 2);

		canvas.drawText(label, Math.min(bOffset, left), getHeight() - (getPaddingBottom() + this.fontSize), paint);
	}

	/**
	 * value is a percentage of highestValue, and zero draws nothing. The bars of one column sit
	 * side by side with the group centred. With columnWidth 100, bar width 10 and 2 series, series
	 * 0 in column 0 spans 40 to 50 and series 1 spans 50 to 60.
	 */
	private void drawBar(Canvas canvas, int serieIndex, int columnIndex, float value)
	{
		if (value == 0) return;

		Paint barPaint = new Paint();
		barPaint.setAntiAlias(true);
		int color = serieColors.get(Math.min(serieIndex, serieIndex % serieColors.size()));

		float lastBarWidth = columnWidth * columnIndex;

		float bOffset = boundary - getBarWidth();
		float left = Math.min(bOffset, getPaddingStart() + lastBarWidth + (getBarWidth() * serieIndex) + (columnWidth / 2) - (getBarWidth() * series.length / 2f));

		barPaint.setColor(color);
		float squareSize = Math.min(24f, getBarWidth() / 2f);
		// The baseline leaves three font heights for labels. The top is then lowered by the same
		// three font heights but kept at least squareSize above the bottom. With height 600,
		// fontSize 30 and squareSize 12, bottom is 522, and 50% gives top 261 + 90 = 351.
		float bottom = (getHeight() - (getPaddingBottom() + (3 * this.fontSize))) + squareSize;
		float top = bottom - (bottom / 100f * value);
		top = Math.min(bottom - squareSize, top + (3 * this.fontSize));
		float right = left + getBarWidth();

		// The cap circle has radius squareSize, which is half the bar width up to 24, and its
		// centre sits on the bar's top edge.
		if (roundedBars)
		{
			canvas.drawCircle((float) (left + squareSize + 0.5), top, squareSize, barPaint);
		}

		canvas.drawRect(left, top, right, bottom, barPaint);
	}

	private void saveAndRestore(Canvas canvas, float progress)
	{
		canvas.save();
		canvas.translate(0, getPaddingStart());

		for (int i = 0; i < series.length; i++)
		{
			long[] valuesT = series[i];
			long[] prevValues = prevSeries[i];

			for (int j = 0; j < valuesT.length; j++)
			{
				// newValue is a 0 to 1 fraction and previousValue a percentage. A growing bar
				// stays at its old height until newValue * progress passes it. A shrinking bar
				// starts at 0 and grows to its new height: old 80% and new 40% go from 0 to 40.
				float newValue = (valuesT[j] / (float) highestValue);
				long prev = prevValues[j];
				float previousValue = (prev / (float) highestValue) * 100;

				float animation;
				if (valuesT[j] > prev) animation = Math.max(previousValue, (newValue * progress));
				else                   animation = Math.min(previousValue, (newValue * progress));

				drawBar(canvas, i, j, (valuesT[j] == prev) ? newValue * 100 : animation);

				// Column labels are drawn only while looping over the first series, so each column
				// gets one label.
				if (i == 0) drawLabel(canvas, j);
			}
			if (serieLabels != null)
				drawSerieLabel(canvas, i);
		}

		canvas.restore();
	}

	/**
	 * Draws the legend along the top as a coloured dot followed by text. The dot is shifted by 8
	 * px per index, and from index 1 on it is also shifted by the width of the label just before
	 * it plus 60.
	 */
	private void drawSerieLabel(Canvas canvas, int serie)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(secondaryTextColor);
		paint.setTextSize(this.fontSize);

		Paint serieIndicatePaint = new Paint();
		serieIndicatePaint.setAntiAlias(true);
		serieIndicatePaint.setColor(serieColors.get(serie % serieColors.size()));

		String serieLabel = serieLabels[serie];

		int dotOffset = getPaddingStart() + 8 + (serie * 8);
		int headerSize = this.fontSize;

		if (serie > 0)
		{
			dotOffset += paint.measureText(serieLabels[serie - 1]) + 60;
		}

		canvas.drawCircle(dotOffset, (float) (0.7 * this.fontSize), 8, serieIndicatePaint);

		canvas.drawText(serieLabel, dotOffset + 16, headerSize, paint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Nothing is drawn until plot has stored a non-empty series.
		if (series == null || series.length == 0)
			return;

		// With a width of 720 and padding of 20 on each side, boundary is 680, and 7 columns give
		// about 97 each.
		boundary = getWidth() - (getPaddingStart() + getPaddingEnd());
		columnWidth = boundary / numColumns;

		saveAndRestore(canvas, progress);
	}

	/**
	 * Each bar gets a third of its share of the width, so the bars of one column fill one third of
	 * it. For example, 680 / (14 * 3) is about 16.2.
	 */
	private float getBarWidth()
	{
		return boundary / (numBars * 3);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only logs the touch. Returning true reports the event as handled.
		Logger.debug("Touched!");

		return true;
	}
}
