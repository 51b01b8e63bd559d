/*
 * Draws a recap chart of the UV measures from a user profile's last patch. setUserProfile sorts
 * the measures by time and keeps the first measure of each calendar day. Each onDraw lays out
 * evenly spaced day columns, places the measures by index, builds a smoothed curve whose height
 * follows UVA over a fixed 1.2, and draws weekday labels, guide lines and a coloured heart per
 * day. On the first draw after a listener is set, it reports the average risk, the best and worst
 * weekday and the count of accepted lotion offers, then drops the listener. setUserProfile must
 * run with at least one measure before the view draws.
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
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.view.View;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.interfaces.GraphDataListener;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.BezierCurveGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class GraphViewOverallRecap extends View{
    float density;

    /**
     * Recomputed on every draw: gapDayLength is the width of one day column and gapLength that of
     * one measure slot, for example 800 px and 3 days give 200.
     */
    int xLength = 0, gapLength = 0, gapDayLength;
    /**
     * Equals dayPoints.size() after setUserProfile.
     */
    int differentDays=0;
    /**
     * Share of the height the curve spans, centred, so 0.19 of the height stays empty above and
     * below; onDraw declares its own local of the same name for the guide lines.
     */
    float scaleGap = 0.62f;
    float maxMeasure = -1f;

    /**
     * curvePoints and curveLevels run in parallel: index i of each describes the same measure,
     * with level 1 - UVA/1.2, so 0 is the top of the curve band.
     */
    ArrayList<PointAnnotation> curvePoints;
    ArrayList<PointAnnotation> dayPoints;
    ArrayList<Double> curveLevels;

    /**
     * Only entries whose time falls between the first and last measure, and whose value equals YES
     * ignoring case, count toward timesProtection.
     */
    ArrayList<UserProfile.LotionOffer> lotionOffers = new ArrayList<>();

    Path gradientPath;

    final long hour = 3600*1000;

    Context context;

    /**
     * One-shot: onDraw clears it after reporting, so a new listener must be set for another
     * report.
     */
    private GraphDataListener graphDataListener;

    ArrayList<UserProfile.Measure> measures = new ArrayList<>();

    public GraphViewOverallRecap(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sorts the list from the profile in place, ascending by timestamp. Because the list is
     * sorted, a day point is started whenever DAY_OF_YEAR (default time zone) differs from the
     * previous measure's, so each day point holds that day's earliest measure.
     */
    public void setUserProfile(UserProfile userProfile){
        this.userProfile = userProfile;
        measures = userProfile.getMeasuresForLastPatchId();
        Collections.sort(measures, new Comparator<UserProfile.Measure>() {
            @Override
            public int compare(UserProfile.Measure lhs, UserProfile.Measure rhs) {
                long lhs_ = lhs.getTimestamp();
                long rhs_ = rhs.getTimestamp();
                // Three-way compare of the longs avoids casting a difference to int, which could
                // flip its sign.
                return lhs_<rhs_?-1:((lhs_==rhs_)?0:1);
            }
        });
        density= context.getResources().getDisplayMetrics().density;

        dayPoints = new ArrayList<>();
        // -1 matches no day of the year, so the first measure always opens a day.
        int dynamicDay = -1;
        differentDays=0;
        for(int i=0; i<measures.size(); i++){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(measures.get(i).getTimestamp());
            int day = c.get(Calendar.DAY_OF_YEAR);

            if(dynamicDay != day) {
                dynamicDay = day;

                PointAnnotation p = new PointAnnotation();
                p.setMeasure(measures.get(i));
                p.calendar = c;
                dayPoints.add(p);
                differentDays++;
            }
        }

    }

    UserProfile userProfile;

    /**
     * Needs a laid-out view and a non-empty measures list. Day guides sit at gapDayLength/2, then
     * one column apart: width 800 and 3 days give x = 100, 300, 500. Measures are spaced by index,
     * not by time.
     */
    Path definePointsForGraph(){
        curvePoints = new ArrayList<>();
        curveLevels = new ArrayList<>();

        float verticalGap = scaleGap*getHeight();
        float inverseVerticalGap = (1f-scaleGap)*getHeight();

        gapDayLength = getWidth()/(differentDays+1);
        gapLength = getWidth()/(measures.size()+1);

        xLength = (int)(measures.get(measures.size()-1).getTimestamp()-measures.get(0).getTimestamp());

        for(int i=0; i<dayPoints.size(); i++){
            PointAnnotation p = dayPoints.get(i);
            if(i==0){
                p.x = (gapDayLength)/2;
            }
            else {
                p.x = dayPoints.get(i - 1).x + gapDayLength;
            }

            dayPoints.set(i, p);
        }
        if(measures.size()>1) {
            for (int i = 0; i < measures.size(); i++) {
                PointAnnotation p = new PointAnnotation();

                if (i == 0) {
                    p.x = gapDayLength/2;
                } else {
                    // Step is gapLength - gapDayLength/(2n) in int arithmetic: with 800 px, 3 days
                    // and 7 measures it is 100 - 200/14 = 86, so points fall at 100, 186, ... 616.
                    p.x = curvePoints.get(i - 1).x + gapLength - (gapDayLength / (measures.size()*2));
                }

                p.setMeasure(measures.get(i));

                curvePoints.add(p);
                curveLevels.add(1.0 - getMeasure(measures.get(i)) / getMaxMeasure());
            }
        }
        else{
            // A lone measure becomes two points of equal level, at 0 and gapDayLength/2, so the
            // curve generator still gets a segment to join.
            PointAnnotation p = new PointAnnotation();
            p.x = 0;
            p.setMeasure(measures.get(0));
            curvePoints.add(p);
            curveLevels.add(1.0 - getMeasure(measures.get(0)) / getMaxMeasure());

            PointAnnotation p2 = new PointAnnotation();
            p2.x = gapDayLength/2;
            p2.setMeasure(measures.get(0));
            curvePoints.add(p2);
            curveLevels.add(1.0 - getMeasure(measures.get(0)) / getMaxMeasure());
        }

        BezierCurveGenerator bezier = new BezierCurveGenerator();

        for(int i=0; i<curvePoints.size(); i++){
            // With a height of 400, the band starts at 76 and spans 248: UVA 0.6 gives level 0.5
            // and y = 200, UVA 1.2 gives y = 76, and UVA above 1.2 goes above the band.
            double y = inverseVerticalGap / 2 + verticalGap * curveLevels.get(i);
            bezier.addPoint((float)curvePoints.get(i).x, Float.valueOf(""+y));
        }
        gradientPath = bezier.constructPath();
        return gradientPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The curve and all positions are rebuilt on every draw from the current width and height.
        Path gradientPath = definePointsForGraph();


            Path indicatorsPath = new Path();

            // Guide lines run from 7.5% to 85% of the height, for example 30 to 340 on a 400 px
            // view.
            float scaleGap = 0.85f;
            int minHeight = (int)(getHeight()*((1f-scaleGap)/2)), maxHeight = (int)(getHeight()*scaleGap);
            // Sentinels so the first day with a score becomes both the best and the worst.
            int dynamic_risk_worst_day=Integer.MIN_VALUE, dynamic_risk_best_day=Integer.MAX_VALUE;
            int average_risk = 0;
            Calendar worst_day = null, best_day = null;

            for (int i = 0; i < dayPoints.size(); i++) {
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE"); // the day of the week abbreviated
                Date d = dayPoints.get(i).calendar.getTime();
                String dayOfTheWeek = simpleDateformat.format(d);

                // Weekday label in the default locale, centred on the day's guide at 95% of the
                // height.
                canvas.drawText(dayOfTheWeek, (float) dayPoints.get(i).x - (getGreyPaint().measureText(dayOfTheWeek)) / 2, 0.95f * getHeight(), getGreyPaint());

                indicatorsPath.moveTo((float) dayPoints.get(i).x, minHeight);
                indicatorsPath.lineTo((float) dayPoints.get(i).x, maxHeight);
            }
            canvas.drawPath(indicatorsPath, getGreyPaint());




            // A day's score is the mean of UVA/1.2*100, truncated to int. The upper bound is
            // exclusive, so the first measure of the next day counts only there. The last day takes
            // every measure from its first one on.
            for (int i = 0; i < dayPoints.size(); i++) {
                int percentageAverage=0;
                int times=0;
                int res;

                // With two or more days, each day averages only its own time window; with a single
                // day, every curve point is averaged, so the doubled point of a lone measure does
                // not change the mean.
                if(dayPoints.size()>=2) {
                    if (i == dayPoints.size() - 1) {
                        for (int j = 0; j < curvePoints.size(); j++) {
                            UserProfile.Measure m = curvePoints.get(j).getMeasure();
                            if (dayPoints.get(i).getMeasure().getTimestamp() <= m.getTimestamp()) {
                                // (1 - level)*100 equals UVA/1.2*100; the compound add truncates
                                // the running int sum at each step. UVA values of about 0.6 and
                                // 0.96 give about 50 and 80, a mean near 65 and an orange heart.
                                percentageAverage += (1 - curveLevels.get(j)) * 100;
                                times++;
                            }
                        }
                        if (times > 0) {
                            percentageAverage /= times;
                        }
                    } else {

                        for (int j = 0; j < curvePoints.size(); j++) {
                            UserProfile.Measure m = curvePoints.get(j).getMeasure();
                            if (dayPoints.get(i).getMeasure().getTimestamp() <= m.getTimestamp()
                                    && dayPoints.get(i + 1).getMeasure().getTimestamp() > m.getTimestamp()) {
                                percentageAverage += (1 - curveLevels.get(j)) * 100;
                                times++;
                            }
                        }

                        if (times > 0) {
                            percentageAverage /= times;
                        }
                    }
                    // Strict > keeps the earliest day on a tie for worst, while <= below lets the
                    // latest tying day become best.
                    if(percentageAverage>dynamic_risk_worst_day){
                        dynamic_risk_worst_day=percentageAverage;
                        worst_day = dayPoints.get(i).calendar;
                    }
                    if(percentageAverage<=dynamic_risk_best_day){
                        dynamic_risk_best_day=percentageAverage;
                        best_day = dayPoints.get(i).calendar;
                    }
                    // Score 25 or less is green and adds 0 risk, 75 or more is red and adds 2,
                    // anything between is orange and adds 1.
                    if (percentageAverage <= 25) {
                        res = R.mipmap.green_heart;
                        average_risk+=0;
                    } else if (percentageAverage >= 75) {
                        res = R.mipmap.red_heart;
                        average_risk+=2;
                    } else {
                        res = R.mipmap.orange_heart;
                        average_risk+=1;
                    }
                    Bitmap b = BitmapFactory.decodeResource(getResources(), res);

                    // The heart is centred half a column right of the day's guide, at the top
                    // edge; the bitmap is decoded again on every draw.
                    canvas.drawBitmap(b, (float) dayPoints.get(i).x + (gapDayLength / 2) - (b.getWidth() / 2), 0, getGreyPaint());
                }
                else{
                    for (int j = 0; j < curvePoints.size(); j++) {
                        percentageAverage += (1 - curveLevels.get(j)) * 100;
                        times++;
                    }

                    if (times > 0) {
                        percentageAverage /= times;
                    }
                    if (percentageAverage <= 25) {
                        res = R.mipmap.green_heart;
                        average_risk+=0;
                    } else if (percentageAverage >= 75) {
                        res = R.mipmap.red_heart;
                        average_risk+=2;
                    } else {
                        res = R.mipmap.orange_heart;
                        average_risk+=1;
                    }
                    Bitmap b = BitmapFactory.decodeResource(getResources(), res);

                    // With one day, the heart is centred between the day's guide and the last
                    // curve point.
                    canvas.drawBitmap(b, ((float) dayPoints.get(i).x + (float)curvePoints.get(curvePoints.size()-1).x)/ 2 - (b.getWidth() / 2), 0, getGreyPaint());
                }
            }
            if(graphDataListener!=null) {
                String worst_day_string, best_day_string;
                // The single-day branch never sets worst_day or best_day, so both names are sent
                // as empty strings there.
                if (worst_day == null)
                    worst_day_string = "";
                else
                    worst_day_string = worst_day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                if (best_day == null)
                    best_day_string = "";
                else
                    best_day_string = best_day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                long minTime = measures.get(0).getTimestamp();
                long maxTime = measures.get(measures.size()-1).getTimestamp();

                int timesProtection=0;
                for(int i=0; i<lotionOffers.size(); i++){
                    if(lotionOffers.get(i).when>=minTime && lotionOffers.get(i).when<=maxTime){
                        if(lotionOffers.get(i).value.equalsIgnoreCase("YES"))
                        timesProtection++;
                    }
                }
                // Integer division floors the mean risk to 0, 1 or 2: green, red and orange days
                // give 3/3 = 1, and green with orange gives 1/2 = 0.
                graphDataListener.onDataProcessed(average_risk / dayPoints.size(), best_day_string, worst_day_string, timesProtection);
                graphDataListener=null;
            }

        // Drawn last so the curve sits over the guides and hearts.
        canvas.drawPath(gradientPath, getGradientPaint());
    }


    /**
     * The vertical gradient runs from red1 at the top to green1 at the bottom over the view
     * height, so high UVA, drawn high, gets the red end.
     */
    Paint getGradientPaint(){

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(15f);
        mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), context.getResources().getColor(R.color.red1), context.getResources().getColor(R.color.green1), Shader.TileMode.MIRROR));
        return mPaint;
    }

    Paint getGreyPaint(){

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.GRAY);
        p.setStrokeWidth(2f);
        // Text size is 11 scaled by the display density.
        p.setTextSize(11*getResources().getDisplayMetrics().density);
        return p;
    }

    float getMeasure(UserProfile.Measure m){
        return m.getUVA();
    }

    /**
     * Fixed UVA value mapped to the top of the curve band; higher readings give negative levels.
     */
    float getMaxMeasure(){
        return 1.2f;
    }

    /**
     * Returns the largest absolute value; an empty list returns Double.MIN_VALUE, the smallest
     * positive double.
     */
    double getMax(ArrayList<Double> ya){
        double max = Double.MIN_VALUE;
        for(int i=0; i<ya.size(); i++){
            if(Math.abs(ya.get(i))>max){
                max = Math.abs(ya.get(i));
            }
        }
        return max;
    }

    /**
     * Neville-style interpolation of the polynomial through all (x[i], y[i]) at xi: it returns the
     * estimate and the last correction added, which serves as an error estimate. x and y must be
     * the same non-zero length, and x values must all differ, or the routine throws.
     */
    public static double[] polynomialInterpolation(double[] x, double[] y, double xi) {

        int n = x.length;
        double[] c = new double[n];
        double[] d = new double[n];
        double minDif = Math.abs(xi - x[0]), dif;
        int i, m, ns = 0;
        double y0, y1, dy;
        double ho,hp,w,den;

        for (i = 0; i < n; i++){
            dif = Math.abs(xi - x[i]);
            if (dif < minDif){
                ns = i;
                minDif = dif;
            }
            c[i] = y[i];
            d[i] = y[i];
        }

        // Starts from the tabulated point nearest xi, then adds corrections that walk outward from
        // it.
        y0 = y[ns--]; // notice that ns decreases !!
        dy = 0;       // safety !!

        for (m = 0; m < n - 1; m++) {

            for (i = 0; i < n - m - 1; i++){
                ho = x[i] - xi;
                hp = x[i+m+1] - xi;
                w = c[i + 1] - d[i];
                den = ho - hp;
                if (den == 0.0) throw new IllegalArgumentException("Error in routine polynomialInterpolation");
                den = w / den;
                // Here the c´s and d´s are updated
                d[i] = hp * den;
                c[i] = ho * den;
            }

            // After each cycle the c´s and d´s
            // are added back to y0 to obtain the result.
            // If 2*ns < (n-m-1) then there are more points
            // above the truncation error than below.
            // In this case we add below the truncation error
            // Otherwise we add above the truncation error
            // For each point added we change the rank ( -- ns ).

            y1 = 2 * (ns + 1) < (n - m - 1) ? c[ns + 1] : d[ns--];
            y0 += (dy = y1);
        }

        return new double[]{y0, dy};

    }

    double[] getPointsFromAnnotation(ArrayList<PointAnnotation> p){
        double[] a = new double[p.size()];

        for(int i=0; i<p.size(); i++){
            PointAnnotation pa = p.get(i);
            a[i] = pa.x;
        }
        return a;
    }

    private double[] getDoubleArray(ArrayList<Double> ya) {
        double[] y = new double[ya.size()];
        for(int i=0; i<ya.size(); i++){
            y[i] = ya.get(i);
        }
        return y;
    }

    /**
     * Evaluates the straight line through two points at x: (0,0) and (2,4) give 2 at x = 1. Equal
     * x values divide by zero, giving an infinite or NaN result.
     */
    double getValueForX(double value_x_1, double value_y_1, double value_x_2, double value_y_2, double x){
        double a = (value_y_1-value_y_2)/(value_x_1-value_x_2);
        double b = value_y_1 - a*value_x_1;

        return a*x+b;
    }

    /**
     * Compares date, month and year in the default time zone, so measures from different years on
     * the same date do not match.
     */
    boolean isSameDay(UserProfile.Measure m1, UserProfile.Measure m2){
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(m1.getTimestamp());
        c2.setTimeInMillis(m2.getTimestamp());

        return c1.get(Calendar.DATE)==c2.get(Calendar.DATE) && c1.get(Calendar.MONTH)==c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR);
    }

    /**
     * Both accessors give a Measure with no risk a RiskZone(UNKNOWN), which changes the shared Measure
     * itself.
     */
    class PointAnnotation{

        /**
         * Pixel x set by definePointsForGraph; calendar is filled only for day points.
         */
        public double x;
        public Calendar calendar;
        private UserProfile.Measure measure;
        public boolean hardcoded = false;

        public UserProfile.Measure getMeasure() {
            if(measure.getRiskSuffered()==null){
                measure.setRiskSuffered(new UserProfile.RiskZone(UserProfile.RiskZone.UNKNOWN));
            }
            return measure;
        }

        public void setMeasure(UserProfile.Measure measure) {
            if(measure.getRiskSuffered()==null){
                measure.setRiskSuffered(new UserProfile.RiskZone(UserProfile.RiskZone.UNKNOWN));
            }
            this.measure = measure;
        }

    }

    class Point{
        public float x, y;
        public float dx, dy;
    }

    class FlaotPoint{
        float x;
        float y;
        public FlaotPoint(float x, float y){
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * Samples 20 points at equal steps along the path: a 400 px path gives positions 0, 20, ...
     * 380. A zero-length path never enters the loop, leaving all 20 slots null.
     */
    private FlaotPoint[] getPoints(Path path){
        FlaotPoint[] pointArray = new FlaotPoint[20];
        PathMeasure pm = new PathMeasure(path, false);

        float length = pm.getLength();
        float speed = length/20;
        float distance = 0;
        int counter = 0;
        float[] aCoordinates = new float[2];

        while ((distance < length) && (counter < 20)) {
            pm.getPosTan(distance, aCoordinates, null);
            pointArray[counter] = new FlaotPoint(aCoordinates[0], aCoordinates[1]);
            counter++;
            distance = distance + speed;
        }

        return pointArray;
    }

    /**
     * The report is made on the next draw, not here.
     */
    public void setGraphDataListener(GraphDataListener graphDataListener) {
        this.graphDataListener = graphDataListener;
    }
}
