/*
 * Draws a horizontally scrollable risk curve for the measures of a user profile's last patch, with
 * hearts showing sun stock and lotion icons where sunscreen was used. showGraph sorts the measures
 * by time and builds graphPoints, one gap apart, either per measure with filler points for skipped
 * hours (HOUR) or one averaged point per day with filler days (DAY). onDraw maps each point's
 * yPercentage to a pixel y through a SplineGenerator, then draws labels, vertical indicator lines,
 * the gradient curve and, last, the queued Executor steps. startPoint and endPoint form the
 * visible window, which onTouch shifts on drags. showGraph must run before the view draws, since
 * onDraw reads userProfile and switches on unit.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.CurveGenerator;
import com.brisavel.uvpatch.utils.SplineGenerator;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GraphView extends View implements View.OnTouchListener {

    /**
     * Set by showGraph; onDraw asks it again for the last patch's measures to decide whether
     * anything beyond the background is drawn.
     */
    UserProfile userProfile;
    /**
     * Sorted ascending by timestamp in showGraph; the point builders read neighbours by index and
     * rely on that order.
     */
    ArrayList<UserProfile.Measure> measures = new ArrayList<UserProfile.Measure>();

    /**
     * Four dp, used twice in onDraw: added to topOfGraph and subtracted again from the curve band
     * height.
     */
    private final float graphTopPadding;
    private float graphBottomPadding;
    /**
     * Left and right edges of the visible window in graph x coordinates; every drawn x is point.x
     * minus startPoint.
     */
    private float startPoint = 0, endPoint = 0;
    private int xLength = 0, numberOfHours = 0, gapLength = 0;
    private float density;
    /**
     * One entry per plotted column, oldest first, each x exactly gap beyond the previous one;
     * rebuilt from scratch by definePointsForHours or definePointsForDays.
     */
    private ArrayList<PointAnnotation> graphPoints;
    /**
     * Horizontal spacing between neighbouring points, 70 dp in pixels (210 at density 3); the
     * first point sits at x = gap, not 0.
     */
    private int gap;
    /**
     * Drawing steps queued during one onDraw and run after the curve so their bitmaps sit on top;
     * cleared at the start of each draw.
     */
    private List<Executor> executorList;
    /**
     * Scratch rectangle reused by every getTextBounds call.
     */
    private Rect textRect;
    /**
     * Vertical indicator lines, one per visible point; reset before each draw is built.
     */
    private Path indicatorsPath;
    /**
     * Weekday names for the default locale, captured once at construction and used for labels and
     * the best and worst day.
     */
    private DateFormatSymbols symbols;

    /**
     * Cropped from the top in onDraw and laid over the grey heart, so the visible blue part is
     * (100 - sunstock)% of its height.
     */
    private Bitmap blueHeartBitmap;

    private Bitmap greyHeartBitmap;

    /**
     * Drawn at the top of the canvas above each point whose measure used sunscreen.
     */
    private Bitmap lotionBitmap;
    /**
     * Created lazily by getGradientPaint; its shader is replaced in definePointsForGraph.
     */
    private Paint gradientPaint;

    /**
     * Data setter, call this method to use the graphView
     */
    public void showGraph(UserProfile userProfile, Unit unit) {
        this.userProfile = userProfile;
        this.unit = unit;

        // A null unit falls back to HOUR, so unit is never null once this method has passed this
        // point.
        if (unit == null)
            this.unit = Unit.HOUR;

        this.measures = userProfile.getMeasuresForLastPatchId();

        // An empty or missing list leaves graphPoints and the window as they were; onDraw makes
        // the same check and then only paints the background.
        if (measures == null || measures.size() == 0)
            return;
        Collections.sort(measures, new Comparator<UserProfile.Measure>() {
            @Override
            public int compare(UserProfile.Measure lhs, UserProfile.Measure rhs) {
                final long lhs_ = lhs.getTimestamp();
                final long rhs_ = rhs.getTimestamp();
                // Compares the longs directly rather than subtracting them and casting to int,
                // which could overflow for timestamps far apart.
                return lhs_ < rhs_ ? -1 : lhs_ == rhs_ ? 0 : 1;
            }
        });
        // The window starts at graph x 0 and is one screen wide; the first draw may slide it right
        // to show the newest point.
        startPoint = 0;
        endPoint = getResources().getDisplayMetrics().widthPixels;

        // The listener is only registered once there is at least one measure, so onTouch can read
        // the last graph point.
        setOnTouchListener(this);

        xLength = (int) (measures.get(measures.size() - 1).getTimestamp()
                - measures.get(0).getTimestamp());
        // Whole hours in the span, truncated: a span of 5.5 hours gives 5, and gapLength is that
        // count times gap.
        numberOfHours = xLength / (int) millisecondToHour;
        gapLength = numberOfHours * gap;

        // Makes the next definePointsForGraph move the window so the newest point is visible.
        firstDrawForProfile = true;

        if (this.unit == Unit.HOUR) {
            definePointsForHours();
        } else {
            definePointsForDays();
        }

        // Schedules onDraw, which turns the new points into the curve.
        invalidate();
    }

    /**
     * Builds one point per measure and, when two measures of the same day are at least two hours
     * apart, inserts a filler point per skipped hour with linearly interpolated height and a
     * sunstock of -1 so no heart is drawn. Example: measures at 10:00 (LOW) and 13:30 (HIGH) give
     * 3 whole hours, so 2 fillers at 11:00 and 12:00 with risk 1/3 and 2/3 (yPercentage 2/3 and
     * 1/3), then the 13:30 point. Measures on different days are placed directly one gap apart
     * with no fillers.
     */
    private void definePointsForHours() {
        graphPoints = new ArrayList<>();
        for (int i = 0; i < measures.size(); i++) {
            UserProfile.Measure currentMeasure = measures.get(i);
            if (i == 0) {
                PointAnnotation pointAnnotation = new PointAnnotation();
                // The first point gets its hour here; later points get theirs after the branches
                // below.
                pointAnnotation.x = gap;

                // define hour to show
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentMeasure.getTimestamp());
                pointAnnotation.hour = calendar;
                pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();

                graphPoints.add(pointAnnotation);

                // Stored inverted: risk 1 (HIGH) gives 0, which definePointsForGraph maps to the
                // top of the band where the gradient is red.
                pointAnnotation.yPercentage = 1.0 - getYPercentageForMeasure(currentMeasure);
                pointAnnotation.usedSunscreen = currentMeasure.getUsedSunscreen();

            } else {

                UserProfile.Measure previousMeasure = measures.get(i - 1);

                PointAnnotation pointAnnotation;

                // A day change never produces hour fillers, however long the gap; DAY mode handles
                // empty days instead.
                if (isSameDay(currentMeasure, previousMeasure)) {

                    // Under two hours there is no whole hour slot to fill, so the current measure
                    // follows immediately.
                    if (currentMeasure.getTimestamp() - previousMeasure.getTimestamp() < 2 * millisecondToHour) { // 2 hours

                        pointAnnotation = new PointAnnotation();

                        pointAnnotation.x = graphPoints.get(graphPoints.size() - 1).x + gap;

                        pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();
                        pointAnnotation.usedSunscreen = currentMeasure.getUsedSunscreen();

                        graphPoints.add(pointAnnotation);

                    } else {

                        // The division is on longs and already truncates, so exactly 2 hours gives
                        // 2 - 1 = 1 filler and 3.5 hours gives 2.
                        int numberOfHoursPassed = ((int) Math.floor((currentMeasure.getTimestamp() - previousMeasure.getTimestamp())
                                / millisecondToHour)) - 1;

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(currentMeasure.getTimestamp());
                        if (graphPoints.get(graphPoints.size() - 1).hour == null)
                            graphPoints.get(graphPoints.size() - 1).hour = calendar;

                        float vStep = Math.abs(getYPercentageForMeasure(previousMeasure)
                                - getYPercentageForMeasure(currentMeasure)) / (numberOfHoursPassed + 1);

                        float spStep = (float) Math.abs(previousMeasure.getSunstockPercentage()
                                - currentMeasure.getSunstockPercentage()) / (float) numberOfHoursPassed;
                        float sunStock = previousMeasure.getSunstockPercentage();

                        // interpolated points for the hours without a measure
                        for (int j = 0; j < numberOfHoursPassed; j++) {

                            // Fraction of the way from the previous measure to the current one;
                            // with 2 fillers it is 1/3 then 2/3.
                            float percent = ((float) (j + 1)) / (float) (numberOfHoursPassed + 1);

                            pointAnnotation = new PointAnnotation();

                            pointAnnotation.x = graphPoints.get(graphPoints.size() - 1).x + gap;

                            calendar = Calendar.getInstance();
                            // Each filler is dated a whole number of hours after the previous
                            // measure, keeping its minutes.
                            calendar.setTimeInMillis(measures.get(i - 1).getTimestamp() + millisecondToHour * (j + 1));
                            pointAnnotation.hour = calendar;
                            // A negative sunstock makes onDraw skip the heart for this point;
                            // hardcoded marks it as generated rather than measured.
                            pointAnnotation.sunstockPercentage = -1;
                            pointAnnotation.hardcoded = true;

                            graphPoints.add(pointAnnotation);
                            float interpolated = (getYPercentageForMeasure(previousMeasure) * (1 - percent)
                                    + getYPercentageForMeasure(currentMeasure) * percent);

                            sunStock += spStep;
                            pointAnnotation.yPercentage = 1 - interpolated;
                        }

                        pointAnnotation = new PointAnnotation();

                        pointAnnotation.x = graphPoints.get(graphPoints.size() - 1).x + gap;
                        pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();
                        pointAnnotation.usedSunscreen = currentMeasure.getUsedSunscreen();

                        graphPoints.add(pointAnnotation);
                    }
                } else {
                    pointAnnotation = new PointAnnotation();
                    pointAnnotation.x = graphPoints.get(graphPoints.size() - 1).x + gap;

                    pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();
                    pointAnnotation.usedSunscreen = currentMeasure.getUsedSunscreen();

                    graphPoints.add(pointAnnotation);
                }

                // define hour to show
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentMeasure.getTimestamp());
                // Newly created measure points have no hour yet, so the current measure's time
                // becomes their label.
                if (graphPoints.get(graphPoints.size() - 1).hour == null)
                    graphPoints.get(graphPoints.size() - 1).hour = calendar;

                // pointAnnotation is the point created last in whichever branch ran, which is
                // always the current measure's own point.
                pointAnnotation.yPercentage = 1 - getYPercentageForMeasure(currentMeasure);
            }
        }
    }

    /**
     * Arithmetic mean of the risk values: [0, 0.5, 1] gives 0.5; an empty list gives 0f/0, which
     * is NaN.
     */
    public static float calculateDayRisk(List<Float> values) {
        float total = 0;
        for (Float f : values) {
            total += f;
        }

        return total / values.size();
    }

    /**
     * Inserts one filler point per calendar day strictly between two measures, each dated the
     * previous measure's time plus j+1 days, with height interpolated between the two risks and
     * sunstock -1 so no heart is drawn.
     */
    private void fillInEmptyDays(UserProfile.Measure previousMeasure, UserProfile.Measure currentMeasure) {
        long diffInMillis = currentMeasure.getTimestamp() - previousMeasure.getTimestamp();
        // toDays truncates to whole 24-hour periods. From Monday 22:00 to Wednesday 08:00 is 34
        // hours, so one filler, dated Tuesday. From Monday 08:00 to Wednesday 22:00 it gives two,
        // and the second, dated Wednesday, is the current measure's own day, so it is dropped.
        long numberOfDaysPassed = TimeUnit.MILLISECONDS.toDays(diffInMillis);
        Calendar lastFiller = Calendar.getInstance(), currentDay = Calendar.getInstance();
        lastFiller.setTimeInMillis(previousMeasure.getTimestamp());
        lastFiller.add(Calendar.DAY_OF_YEAR, (int) numberOfDaysPassed);
        currentDay.setTimeInMillis(currentMeasure.getTimestamp());
        // Drops the last filler when it would share the current measure's date, as that day gets
        // its own point.
        if (lastFiller.get(Calendar.DAY_OF_YEAR) == currentDay.get(Calendar.DAY_OF_YEAR) && lastFiller.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR))
            numberOfDaysPassed--;
        float vStep = Math.abs(getYPercentageForMeasure(previousMeasure)
                - getYPercentageForMeasure(currentMeasure)) / (float) numberOfDaysPassed;

        float spStep = (float) Math.abs(previousMeasure.getSunstockPercentage()
                - currentMeasure.getSunstockPercentage()) / (float) numberOfDaysPassed;

        for (int j = 0; j < numberOfDaysPassed; j++) {

            // With one filler day this is 1/2, so the filler sits halfway between the two days'
            // risks.
            float percent = ((float) (j + 1)) / (float) (numberOfDaysPassed + 1);

            PointAnnotation pointAnnotation = new PointAnnotation();
            pointAnnotation.x = graphPoints.get(graphPoints.size() - 1).x + gap;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(previousMeasure.getTimestamp());
            calendar.add(Calendar.DAY_OF_YEAR, j + 1);
            pointAnnotation.hour = calendar;
            pointAnnotation.sunstockPercentage = -1;
            pointAnnotation.hardcoded = true;

            graphPoints.add(pointAnnotation);

            float interpolated = (getYPercentageForMeasure(previousMeasure) * (1 - percent)
                    + getYPercentageForMeasure(currentMeasure) * percent);

            pointAnnotation.yPercentage = 1 - interpolated;
        }
    }

    /**
     * HOUR plots each measure with hour fillers; DAY plots one averaged point per calendar day
     * with day fillers.
     */
    public enum Unit {
        HOUR, DAY
    }

    /**
     * A day with a single measure uses that measure's own risk, no averaging.
     */
    private PointAnnotation getPointAnnotationForDay(UserProfile.Measure currentMeasure) {
        return getPointAnnotationForDay(currentMeasure, getYPercentageForMeasure(currentMeasure));
    }

    /**
     * Read by onDraw, getWorstDay and getBestDay to choose labels and layout.
     */
    private Unit unit;

    /**
     * A day with several measures is plotted at the mean of their risks.
     */
    private PointAnnotation getPointAnnotationForDay(UserProfile.Measure currentMeasure, List<Float> percentageArray) {
        return getPointAnnotationForDay(currentMeasure, calculateDayRisk(percentageArray));
    }

    /**
     * @param currentMeasure
     * @param percentage     should be limited zero and 1.
     */
    private PointAnnotation getPointAnnotationForDay(UserProfile.Measure currentMeasure, Float percentage) {
        // Day points leave usedSunscreen false, so onDraw draws no lotion icon in DAY mode.
        PointAnnotation pointAnnotation = new PointAnnotation();

        // Placed one gap after the last point, or at gap when the list is still empty.
        pointAnnotation.x = graphPoints.size() > 0 ? graphPoints.get(graphPoints.size() - 1).x + gap : gap;

        // define hour to show
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMeasure.getTimestamp());
        // The label date comes from the measure passed in, which for a finished day is its last
        // measure.
        pointAnnotation.hour = calendar;
        pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();

        pointAnnotation.yPercentage = 1.0 - percentage;

        return pointAnnotation;
    }

    /**
     * Groups the measures per day, from oldest to newest, and fills in the days without measures.
     */
    private void definePointsForDays() {
        graphPoints = new ArrayList<PointAnnotation>();

        // Zero matches no real day of year, so the first measure is never treated as the same day
        // as an earlier one.
        int lastMeasureDayOfYear = 0, lastMeasureYear = 0;

        // Risk values of the day currently being collected; flushed into one point when a new day
        // starts.
        List<Float> dayPercentage = new ArrayList<Float>();

        boolean sameDay;
        for (int i = 0; i < measures.size(); i++) {
            UserProfile.Measure previousMeasure = null;
            if (i != 0) previousMeasure = measures.get(i - 1);
            UserProfile.Measure currentMeasure = measures.get(i);

            Calendar currentMeasureTime = Calendar.getInstance();
            currentMeasureTime.setTimeInMillis(currentMeasure.getTimestamp());

            int currentMeasureDayOfYear = currentMeasureTime.get(Calendar.DAY_OF_YEAR);
            int currentMeasureYear = currentMeasureTime.get(Calendar.YEAR);

            // A single measure gets one point at its own risk and skips the day bookkeeping below.
            if (measures.size() == 1) {

                // there is only one point, add the only point available
                dayPercentage.add(getYPercentageForMeasure(currentMeasure));
                PointAnnotation pointAnnotation = new PointAnnotation();
                pointAnnotation.x = graphPoints.size() > 0 ? graphPoints.get(graphPoints.size() - 1).x + gap : gap;

                // define hour to show
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentMeasure.getTimestamp());
                pointAnnotation.hour = calendar;
                pointAnnotation.sunstockPercentage = currentMeasure.getSunstockPercentage();

                pointAnnotation.yPercentage = 1.0 - getYPercentageForMeasure(currentMeasure);
                graphPoints.add(pointAnnotation);

                continue;
            }

            sameDay = (currentMeasureDayOfYear == lastMeasureDayOfYear && currentMeasureYear == lastMeasureYear);

            // Measures keep collecting while they share the day, except the last one, which must
            // reach the else branch so the final day is flushed. Trace: Mon 09:00, Mon 15:00, Wed
            // 10:00. Index 0 and 1 collect Monday; at index 2 Monday's average is plotted under
            // the 15:00 measure, fillInEmptyDays adds Tuesday (43 hours truncate to 1 day), and
            // Wednesday is plotted with its own risk.
            if (i == 0 || (sameDay && i != measures.size() - 1)) { // not last element in list

                // this is the same day we've seen already
                dayPercentage.add(getYPercentageForMeasure(currentMeasure));
            } else {

                // our day is done, save it
                // it is only safe to touch the previousMeasure instance if i!=0,
                // but because the if is short circuiting that is assured

                if (!(i == measures.size() - 1 && sameDay)) {
                    graphPoints.add(getPointAnnotationForDay(previousMeasure, dayPercentage));
                }

                // edge case. only if this is not true, there is a gap of days, so we
                // need to interpolate
                boolean nextDay = (currentMeasureDayOfYear == lastMeasureDayOfYear + 1 && currentMeasureYear == lastMeasureYear) ||
                        (currentMeasureDayOfYear == 1 && currentMeasureYear == lastMeasureYear + 1);

                // Fillers need an existing point to be placed after, and are only needed across a
                // real day gap.
                if (!nextDay && graphPoints.size() > 0 && !sameDay)
                    fillInEmptyDays(previousMeasure, currentMeasure);

                // this is the first measure of the day, or the last one of a day already gathered
                if (i == measures.size() - 1) { // last element
                    if (sameDay) dayPercentage.add(getYPercentageForMeasure(currentMeasure));
                    graphPoints.add(sameDay ? getPointAnnotationForDay(currentMeasure, dayPercentage) : getPointAnnotationForDay(currentMeasure));
                }

                // The current measure opens the next day's list.
                dayPercentage.clear();
                dayPercentage.add(getYPercentageForMeasure(currentMeasure));
            }
            lastMeasureDayOfYear = currentMeasureTime.get(Calendar.DAY_OF_YEAR);
            lastMeasureYear = currentMeasureTime.get(Calendar.YEAR);
        }
    }

    /**
     * 3,600,000 ms, which also fits the int cast used in showGraph.
     */
    final long millisecondToHour = 1000 * 60 * 60;

    private boolean firstDrawForProfile;

    /**
     * Converts each point to pixels: y = startY + yPercentage * h, where h is the band height
     * minus one heart height and startY is half a heart below topOfGraph, less half the curve
     * stroke. With height 200 and a 17 px heart, h is 183 and yPercentage 0.5 lands 91.5 px below
     * startY. X is shifted left by startPoint.
     */
    private CurveGenerator definePointsForGraph(float height, float topOfGraph) {

        // create points for average line
        // for every point, assign a bezier point
        CurveGenerator curveGenerator = new SplineGenerator();

        // NOTE: the graph is LTR so, item 0 will be on the most LEFT.
        if (firstDrawForProfile) {

            firstDrawForProfile = false;
            // Example: width 1080, gap 210, last x 1260; 1260 + 210 = 1470 exceeds 1080, so the
            // window becomes 390 to 1470, leaving one gap to the right of the newest point.
            if (graphPoints.get(graphPoints.size() - 1).x + gap > getWidth()) {
                // set the startPoint (the left one) to go to the right into the panel so
                // that the graph starts from the right side

                endPoint = (float) graphPoints.get(graphPoints.size() - 1).x + gap;
                startPoint = endPoint - getWidth();
            }
        }

        for (int i = 0; i < graphPoints.size(); i++) {
            double y = 0;

            // offset by half the heart height.
            double startY = (greyHeartBitmap.getHeight() / 2) + topOfGraph - (getGradientPaint().getStrokeWidth() / 2.f);

            double h = height - greyHeartBitmap.getHeight();

            y += startY;
            y += graphPoints.get(i).yPercentage * h;

            // The gradient spans the band from startY down by h: red at the top (high risk),
            // orange at 30%, green at the bottom, mirrored beyond those ends.
            getGradientPaint().setShader(new LinearGradient(0, (float) startY, 0, (float) (startY + h),
                    new int[]{
                            0xFFE41F5F, // red
                            0xFFFA7922, // orange
                            0xFFAAF242  // green
                    },
                    new float[]{
                            0, 0.3f, 1.0f,
                    }, Shader.TileMode.MIRROR));

            // An extra leading point at graph x 0 with the first point's height makes the curve
            // start flat at the left edge of the graph.
            if (i == 0)
                curveGenerator.addPoint(-startPoint, Float.valueOf(String.valueOf(y)));

            // The double y is turned into a float by going through its decimal text.
            curveGenerator.addPoint((float) graphPoints.get(i).x - startPoint,
                    Float.valueOf(String.valueOf(y)));
        }

        return curveGenerator;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.WHITE);

        // draw the initial limits
        final int topOfCanvas = getPaddingTop();
        final int bottomOfCanvas = getPaddingBottom();
        // Vertical padding is removed from the view height before any layout is worked out.
        final int canvasHeight = getHeight() - topOfCanvas - bottomOfCanvas;

        float topOfGraph = topOfCanvas + graphTopPadding;

        int textGap = 5;

        // Label height is measured from digits plus h, which covers the hour labels and the
        // day-of-month line.
        getBluePaint().getTextBounds("0123456789h", 0, "0123456789h".length(), textRect);
        float textHeight = textRect.height();

        switch (unit) {
            case HOUR:
                // leave room for the lotion icons above the graph
                topOfGraph += lotionBitmap.getHeight();
                break;
            case DAY:
                // DAY labels have a second line, the weekday letter, so its height is added to the
                // space kept below the curve.
                getBluePaint().getTextBounds("ABCDEFGHIJKLMNOPQRSTUVWYZ", 0, "ABCDEFGHIJKLMNOPQRSTUVWYZ".length(), textRect);
                textHeight += textRect.height();
                break;
            default:
                break;
        }

        // Height of the curve band left after the top offset, labels and both paddings are taken
        // away.
        final float height = canvasHeight - textHeight - topOfGraph - graphBottomPadding - graphTopPadding;

        // Steps queued by the previous frame must not run again on this canvas.
        executorList.clear();

        // No measures means nothing past the white background is drawn.
        if (userProfile.getMeasuresForLastPatchId() != null && userProfile.getMeasuresForLastPatchId().size() != 0) {
            CurveGenerator curveGenerator = definePointsForGraph(height, topOfGraph);

            indicatorsPath.reset();
            for (int i = 0; i < graphPoints.size(); i++) {
                PointAnnotation previousXA = null;
                if (i != 0) previousXA = graphPoints.get(i - 1);

                // print the x axis text
                String[] textToDraw = null;
                final PointAnnotation currentXA = graphPoints.get(i);

                // Points left of the window are skipped; those to the right are still drawn, just
                // beyond the canvas edge.
                if (startPoint > currentXA.x)
                    continue;

                switch (unit) {
                    case HOUR:
                        // Hour labels appear only where the hour or the day of year changes from
                        // the previous point, plus the first point; a null hour on either side
                        // also counts as a change.
                        if ((i > 0 && !sameDayAnHour(currentXA.hour, previousXA.hour)) || i == 0) {
                            textToDraw = new String[]{currentXA.hour.get(Calendar.HOUR_OF_DAY) + "h"};
                        }
                        break;

                    case DAY:
                        // Two lines per day: the day of month and the upper-cased first letter of
                        // the short weekday name, for example 14 and M.
                        textToDraw = new String[]{String.valueOf(currentXA.hour.get(Calendar.DAY_OF_MONTH)),
                                String.valueOf(symbols.getShortWeekdays()[currentXA.hour.get(Calendar.DAY_OF_WEEK)].toUpperCase().charAt(0))};
                        break;
                    default:
                        break;
                }

                if (textToDraw != null) {
                    float previousYText = textGap;
                    for (final String stringToDraw : textToDraw) {
                        // Each line is centred under the point's x; the baseline moves down by the
                        // previous line's height plus textGap.
                        canvas.drawText(stringToDraw, (float) currentXA.x - startPoint -
                                        getBluePaint().measureText(stringToDraw) / 2,
                                canvasHeight + previousYText - (float) textHeight,
                                getBluePaint());

                        getBluePaint().getTextBounds(stringToDraw, 0, stringToDraw.length(), textRect);

                        // the next line goes below this one, textGap pixels apart
                        previousYText += (float) textRect.height();
                        previousYText += (float) textGap;
                    }
                }

                // the hearts are drawn after the curve

                final float y = curveGenerator.getPointAt(i).y;

                // Fillers carry -1, so only measured points get a heart.
                final float heartPercentage = currentXA.sunstockPercentage;

                if (heartPercentage >= 0) {
                    executorList.add(new Executor() {
                        @Override
                        public void execute() {
                            // Both heart bitmaps are scaled to the same size, so either width
                            // centres the heart on the point.
                            int heartLeft = (int) (currentXA.x - startPoint - (blueHeartBitmap.getWidth() / 2));
                            int heartTop = (int) y - (greyHeartBitmap.getHeight() / 2);
                            canvas.drawBitmap(greyHeartBitmap, heartLeft, heartTop, null);

                            // drawing the heart
                            float croppedHeight = blueHeartBitmap.getHeight() * ((100 - heartPercentage) / 100.f);

                            // Bitmap.createBitmap rejects a zero height, so an empty blue part is
                            // skipped.
                            if (croppedHeight > 0) {

                                int rowToCrop = (int) (blueHeartBitmap.getHeight() - croppedHeight);
                                Bitmap croppedBitmap = Bitmap.createBitmap(blueHeartBitmap, 0, rowToCrop, blueHeartBitmap.getWidth(), (int) croppedHeight);

                                // DRAW THE HEART NOT ZERO
                                canvas.drawBitmap(croppedBitmap, heartLeft, (heartTop + blueHeartBitmap.getHeight()) - croppedHeight, null);
                            }
                        }
                    });
                }

                // Each visible point gets a vertical line through the full curve band.
                indicatorsPath.moveTo((float) currentXA.x - startPoint, topOfGraph);
                indicatorsPath.lineTo((float) currentXA.x - startPoint, topOfGraph + height);

                if (currentXA.usedSunscreen) {
                    executorList.add(new Executor() {
                        @Override
                        public void execute() {
                            // DRAW the lotion
                            canvas.drawBitmap(lotionBitmap, (float) currentXA.x - startPoint - (lotionBitmap.getWidth() / 2), topOfCanvas, null);
                        }
                    });
                }
            }

            // Order matters: indicator lines first, then the curve, then the queued hearts and
            // icons on top of both.
            canvas.drawPath(indicatorsPath, getBluePaint());

            canvas.drawPath(curveGenerator.constructPath(), getGradientPaint());

            for (Executor currentExecutionUnit : executorList)
                currentExecutionUnit.execute();
        }
    }

    /**
     * Last touch position; updated on every move so each move scrolls by the delta since the
     * previous event only.
     */
    private float downXpos = 0, downYpos = 0;

    /**
     * True only when both are non-null and share hour of day and day of year; the year is not
     * compared.
     */
    private boolean sameDayAnHour(Calendar d1, Calendar d2) {
        return d1 != null && d2 != null
                && d1.get(Calendar.HOUR_OF_DAY) == d2.get(Calendar.HOUR_OF_DAY)
                && d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR);
    }

    public Unit getUnit() {
        return this.unit;
    }

    /**
     * Sizes are converted from dp with the screen density; both hearts are scaled to 20 dp wide
     * with the same aspect, and the lotion icon to 75% of its decoded size.
     */
    public GraphView(Context context) {
        super(context);
        gap = (int) (70 * getResources().getDisplayMetrics().density);
        measures = new ArrayList<UserProfile.Measure>();
        executorList = new ArrayList<>();
        textRect = new Rect();
        indicatorsPath = new Path();

        symbols = new DateFormatSymbols(Locale.getDefault());

        downXpos = downYpos = 0;

        this.graphTopPadding = 4 * getResources().getDisplayMetrics().density;
        this.graphBottomPadding = 4 * getResources().getDisplayMetrics().density;

        int width = (int) (getResources().getDisplayMetrics().density * 20);
        density = getResources().getDisplayMetrics().density;

        blueHeartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.graph_heart_blue);
        blueHeartBitmap = Bitmap.createScaledBitmap(blueHeartBitmap, width, (int) (width / 1.128099f), false);
        greyHeartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.graph_heart_grey);
        greyHeartBitmap = Bitmap.createScaledBitmap(greyHeartBitmap, width, (int) (width / 1.128099f), false);
        lotionBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.lotion_icon);
        lotionBitmap = Bitmap.createScaledBitmap(lotionBitmap, (int) (lotionBitmap.getWidth() * .75f),
                (int) (lotionBitmap.getHeight() * .75f), false);
    }

    /**
     * A drag moves the window opposite to the finger: moving 30 px left adds 30 to both edges,
     * showing later points.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float nextX = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downXpos = event.getX();
                downYpos = event.getY();

                // Called on touch down, with enableParentScroll on touch up; both are empty in
                // this class.
                disableParentScroll();

                return true;
            case MotionEvent.ACTION_UP:
                enableParentScroll();
                return true;
            case MotionEvent.ACTION_MOVE:

                final float backUpStart = startPoint, backUpEnd = endPoint;

                nextX = (event.getX() - downXpos) * (-1);
                downXpos = event.getX();

                startPoint += nextX;
                endPoint += nextX;

                // keep the scrolled window inside the graph, otherwise undo the move
                if (startPoint < 0
                        || Math.abs(endPoint - startPoint) >
                        getResources().getDisplayMetrics().widthPixels + 150
                        || endPoint - gap > graphPoints.get(graphPoints.size() - 1).x) {

                    startPoint = backUpStart;
                    endPoint = backUpEnd;

                } else {
                    invalidate();
                }
                return true;
            default:
                return false;
        }
    }

    public void enableParentScroll() {
    }

    public void disableParentScroll() {
    }

    /**
     * Compares day of month, month and year in the default time zone, so two measures a minute
     * apart across midnight count as different days.
     */
    boolean isSameDay(UserProfile.Measure m1, UserProfile.Measure m2) {
        Calendar instanceOne = Calendar.getInstance();
        Calendar instanceTwo = Calendar.getInstance();

        instanceOne.setTimeInMillis(m1.getTimestamp());
        instanceTwo.setTimeInMillis(m2.getTimestamp());

        return instanceOne.get(Calendar.DAY_OF_MONTH) == instanceTwo.get(Calendar.DAY_OF_MONTH) &&
                instanceOne.get(Calendar.MONTH) == instanceTwo.get(Calendar.MONTH) &&
                instanceOne.get(Calendar.YEAR) == instanceTwo.get(Calendar.YEAR);
    }

    /**
     * Highest risk means the smallest stored yPercentage, since it is inverted. The start value 10
     * exceeds any value in 0 to 1, so the first point always wins; ties keep the earliest, and
     * fillers take part too. Returns the full weekday name upper-cased, or Monday's name as is
     * when there are no points.
     */
    public String getWorstDay() {
        if (unit == Unit.HOUR) {
            throw new RuntimeException("Needs to use DAYS unit");
        }

        double lowestYPercentage = 10.0f;
        Calendar hour = null;
        for (PointAnnotation pointAnnotation : graphPoints) {
            if (pointAnnotation.yPercentage < lowestYPercentage) {
                hour = pointAnnotation.hour;
                lowestYPercentage = pointAnnotation.yPercentage;
            }
        }

        return (hour == null) ? symbols.getWeekdays()[Calendar.MONDAY] :
                symbols.getWeekdays()[hour.get(Calendar.DAY_OF_WEEK)].toUpperCase();
    }

    /**
     * Lowest risk means the largest yPercentage; -10 is below any value, so the first point wins
     * and ties keep the earliest. Throws in HOUR mode like getWorstDay.
     */
    public String getBestDay() {
        if (unit == Unit.HOUR) {
            throw new RuntimeException("Needs to use DAYS unit");
        }

        double maxValue = -10.0f;
        Calendar hour = null;
        for (PointAnnotation pointAnnotation : graphPoints) {
            if (pointAnnotation.yPercentage > maxValue) {
                hour = pointAnnotation.hour;
                maxValue = pointAnnotation.yPercentage;
            }
        }

        return (hour == null) ? symbols.getWeekdays()[Calendar.MONDAY] :
                symbols.getWeekdays()[hour.get(Calendar.DAY_OF_WEEK)].toUpperCase();
    }

    /**
     * One plotted column: x in graph pixels before the scroll offset is applied, height as
     * inverted risk, and the data behind its heart, lotion and label.
     */
    class PointAnnotation {
        public double x;
        public double yPercentage; // 0 to 1
        public boolean hardcoded = false;
        public boolean usedSunscreen;
        /**
         * -1 for filler points, otherwise the measure's value, read as a 0 to 100 fill level by
         * the heart drawing.
         */
        public float sunstockPercentage;

        public Calendar hour = null; // DATE INFO
    }

    class Point {
        public float x;
        public float y;
        public float dx, dy;
    }

    /**
     * A deferred drawing step queued during onDraw and run once the curve has been drawn.
     */
    public interface Executor {
        void execute();
    }

    /**
     * MEDIUM maps to 0.5, HIGH to 1 and any other zone to 0; callers store 1 minus this as
     * yPercentage.
     */
    public static final float getYPercentageForMeasure(UserProfile.Measure measure) {
        float currentYPercentage = 0;

        // maps the risk level to the height of the curve
        switch (measure.getRiskSuffered().getMyRisk()) {
            case UserProfile.RiskZone.MEDIUM:
                currentYPercentage = .5f;
                break;
            case UserProfile.RiskZone.HIGH:
                currentYPercentage = 1.f;
                break;
            default:
                currentYPercentage = 0.f;
                break;
        }

        return currentYPercentage;
    }

    /**
     * A measure whose risk zone, stock and timestamp are fixed at construction instead of coming
     * from a profile.
     */
    private class TestMeasure extends UserProfile.Measure {
        private final float sunstockPercentage;
        private final UserProfile.RiskZone riskZone;
        private long timestamp;

        public TestMeasure(UserProfile.RiskZone riskZone, float sunstockPercentage, long timestamp) {
            this.riskZone = riskZone;
            this.sunstockPercentage = sunstockPercentage;
            this.timestamp = timestamp;
        }

        @Override
        public UserProfile.RiskZone getRiskSuffered() {
            return riskZone;
        }

        @Override
        public float getSunstockPercentage() {
            return sunstockPercentage;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Builds a new anti-aliased paint on every call, 11 dp text, coloured from the blueFont1
     * resource; used for labels and indicator lines.
     */
    Paint getBluePaint() {
        Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bluePaint.setColor(getContext().getResources().getColor(R.color.blueFont1));
        bluePaint.setStrokeWidth(2);
        bluePaint.setTextSize(11 * getResources().getDisplayMetrics().density);
        return bluePaint;
    }

    /**
     * Built once and kept; its white colour only applies until definePointsForGraph installs the
     * gradient shader, which then colours the 3 dp curve stroke.
     */
    Paint getGradientPaint() {
        if (gradientPaint == null) {
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gradientPaint.setStyle(Paint.Style.STROKE);
            gradientPaint.setColor(Color.WHITE);
            gradientPaint.setStrokeWidth(3 * (density));
        }

        return gradientPaint;
    }

    /**
     * Same settings as getBluePaint but white and without anti-aliasing; a new paint is built on
     * each call.
     */
    Paint getWhitePaint() {
        Paint whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(2);
        whitePaint.setTextSize(11 * getResources().getDisplayMetrics().density);
        return whitePaint;
    }
}
