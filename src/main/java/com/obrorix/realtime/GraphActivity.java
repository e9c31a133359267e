/*
 * Shows two live scrolling charts, one fed by the link manager's BVP buffer and one by its EDA
 * buffer. Each chart sits above a strip of clock-time labels and beside five external value
 * labels. onCreate builds both graphs with a 15-second viewport, seeds ten time labels two seconds
 * apart per strip, and starts a 25 ms timer that calls moveViewport on both graphs on the UI
 * thread. While the activity is resumed, local broadcasts bring in vertical label text and
 * viewport positions. The viewport messages slide and recycle the time labels so they follow the
 * scrolling graphs.
 */
package com.obrorix.realtime;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.AruGraph;
import com.obrorix.AruGraphSeries;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GraphActivity extends Activity {

    /**
     * The series objects come from the link manager singleton, so the graphs draw whatever that
     * manager has buffered rather than data held in this activity.
     */
    private AruGraphSeries seriesBvp;
    private AruGraph graphBvp;
    private AruGraphSeries seriesEda;
    private AruGraph graphEda;
    private TextView bvpVLabel0;
    private TextView bvpVLabel1;
    private TextView bvpVLabel2;
    private TextView bvpVLabel3;
    private TextView bvpVLabel4;
    private TextView edaVLabel0;
    private TextView edaVLabel1;
    private TextView edaVLabel2;
    private TextView edaVLabel3;
    private TextView edaVLabel4;
    /**
     * Actions listened for through LocalBroadcastManager; each intent must carry a Bundle extra
     * named "data".
     */
    private IntentFilter labelFilter = new IntentFilter("arugraph.vlabel");
    private IntentFilter viewportFilter = new IntentFilter("arugraph.viewport");
    private DidReceiveLabelReceiver didReceiveLabelReceiver = new DidReceiveLabelReceiver();

    private ViewGroup bvpHLabelsArea;
    private DidReceiveViewportReceiver didReceiveViewportReceiver = new DidReceiveViewportReceiver();

    /**
     * Ids passed to setExternalVerticalLabels and matched against the "bid" entry of label
     * broadcasts to pick which five TextViews to update.
     */
    private final String BVP_BID = "bvp";
    private final String EDA_BID = "eda";
    /**
     * Viewport width in seconds, the same unit as vpStart.
     */
    private final double VP_SIZE = 15.0;

    // number of horizontal time labels and the time between them in ms
    final private int N_H_LABELS = 10;
    final private int MSECS_PER_LABEL = 2000;
    /**
     * Static, so every instance of this activity shares it; it cycles 0 to 3 so that only one
     * viewport broadcast in four moves the time labels.
     */
    private static int frameCounter = 0;
    private ViewGroup edaHLabelsArea;

    /**
     * Pairs a time-label view with the wall-clock millisecond instant it shows and is positioned
     * by.
     */
    private static class TimeLabel{
        public long time;
        public TextView label;
    }
    /**
     * Ordered oldest first: the head is the leftmost label and is the one recycled to the tail
     * when it scrolls off.
     */
    private LinkedList<TimeLabel> edaHLabelList = new LinkedList<TimeLabel>();
    private LinkedList<TimeLabel> bvpHLabelList = new LinkedList<TimeLabel>();
    private SimpleDateFormat hLabelFormat = new SimpleDateFormat("HH:mm:ss");
    private ScheduledExecutorService scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graph);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int empaRed = getResources().getColor(R.color.obrorix_red);
        int graphGridColor = getResources().getColor(R.color.graph_grid);

        // creating Bvp graph

        seriesBvp = EmpaLinkManager.getInstance(getApplicationContext()).getBvpBuffer();
        // Current time in seconds with a fractional part; both graphs start at the same instant so
        // their viewports stay aligned.
        double vpStart = (new Date().getTime()/1000.0);
        graphBvp = new AruGraph(this);
        graphBvp.setSeries(seriesBvp);
        graphBvp.setScrollable(true);
        graphBvp.setScalable(true);
        graphBvp.setDisableTouch(true);
        graphBvp.setViewPort(vpStart, VP_SIZE);
        graphBvp.setShowHorizontalLabels(false);
        graphBvp.getGraphViewStyle().setGridColor(graphGridColor);
        graphBvp.getGraphViewStyle().setVerticalLabelsColor(empaRed);
        graphBvp.getGraphViewStyle().setNumVerticalLabels(5);
        graphBvp.setShowVerticalLines(false);
        graphBvp.setMinYRange(1.0);
        graphBvp.setExternalVerticalLabels(true, BVP_BID);

        // creating Eda graph

        seriesEda = EmpaLinkManager.getInstance(getApplicationContext()).getEdaBuffer();
        graphEda = new AruGraph(this);
        graphEda.setSeries(seriesEda);
        graphEda.setScrollable(true);
        graphEda.setScalable(true);
        graphEda.setDisableTouch(true);
        graphEda.setViewPort(vpStart, VP_SIZE);
        graphEda.setShowHorizontalLabels(false);
        graphEda.getGraphViewStyle().setGridColor(graphGridColor);
        graphEda.getGraphViewStyle().setVerticalLabelsColor(empaRed);
        graphEda.getGraphViewStyle().setNumVerticalLabels(5);
        graphEda.setShowVerticalLines(false);
        graphEda.setMinYRange(0.05);
        graphEda.setExternalVerticalLabels(true, EDA_BID);

        // adding to the layout

        LinearLayout graphBvpLay = (LinearLayout) findViewById(R.id.graph_bvp);
        graphBvpLay.addView(graphBvp);

        // for the eda graph
        LinearLayout graphEdaLay = (LinearLayout) findViewById(R.id.graph_eda);
        graphEdaLay.addView(graphEda);

        // grab references to the vlabels
        edaVLabel0 = (TextView) findViewById(R.id.graph_eda_vlabel_0);
        edaVLabel1 = (TextView) findViewById(R.id.graph_eda_vlabel_1);
        edaVLabel2 = (TextView) findViewById(R.id.graph_eda_vlabel_2);
        edaVLabel3 = (TextView) findViewById(R.id.graph_eda_vlabel_3);
        edaVLabel4 = (TextView) findViewById(R.id.graph_eda_vlabel_4);
        bvpVLabel0 = (TextView) findViewById(R.id.graph_bvp_vlabel_0);
        bvpVLabel1 = (TextView) findViewById(R.id.graph_bvp_vlabel_1);
        bvpVLabel2 = (TextView) findViewById(R.id.graph_bvp_vlabel_2);
        bvpVLabel3 = (TextView) findViewById(R.id.graph_bvp_vlabel_3);
        bvpVLabel4 = (TextView) findViewById(R.id.graph_bvp_vlabel_4);

        // add labels for horizontal timestamps for eda
        long startDate = new Date().getTime() - 16000L;

        edaHLabelsArea = (ViewGroup) findViewById(R.id.eda_hlabel_area);
        // Labels start 16 s before now and sit two seconds apart: with now = T, the ten labels
        // read T−16 s, T−14 s … T+2 s, covering slightly more than the 15 s viewport.
        for (int i = 0; i < N_H_LABELS; ++i)
        {
            TextView tv = createHorizontalLabel();
            edaHLabelsArea.addView(tv);
            TimeLabel tl = new TimeLabel();
            tl.label = tv;
            tl.time = i*MSECS_PER_LABEL + startDate;
            edaHLabelList.add(tl);
        }

        // add labels for horizontal timestamps for bvp
        bvpHLabelsArea = (ViewGroup) findViewById(R.id.bvp_hlabel_area);
        // The BVP strip gets its own views but the same times, so both strips show identical clock
        // values.
        for (int i = 0; i < N_H_LABELS; ++i)
        {
            TextView tv = createHorizontalLabel();
            bvpHLabelsArea.addView(tv);
            TimeLabel tl = new TimeLabel();
            tl.label = tv;
            tl.time = i*MSECS_PER_LABEL + startDate;
            bvpHLabelList.add(tl);
        }

        // bad hack: need to add labels after the layout was laid out
        Handler h = new Handler();
        // Runs 200 ms after onCreate; the Handler is created on the UI thread and bound to its
        // looper, so the inner runOnUiThread executes immediately.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (TimeLabel tl : edaHLabelList) {
                            tl.label.setText(hLabelFormat.format(new Date(tl.time)));
                            // Parking each label far to the right matters because
                            // moveHorizontalLabels only ever moves a label left; the first update
                            // then pulls every label to its computed position.
                            tl.label.setX(5000);
                        }
                        for (TimeLabel tl : bvpHLabelList) {
                            tl.label.setText(hLabelFormat.format(new Date(tl.time)));
                            tl.label.setX(5000);
                        }
                    }
                });
            }
        }, 200);

        // graph animation

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First tick after 1 s, then every 25 ms (40 per second); the work is posted to the UI
        // thread because views may only be touched there.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            graphBvp.moveViewport();
                            graphEda.moveViewport();
                        }
                    });
                } catch (Exception e) {
                    // Catching here matters because a ScheduledExecutorService cancels all later
                    // runs of a periodic task once one run throws.
                    Log.e("TAG", e.getMessage());
                }
            }
        }, 1000, 25, TimeUnit.MILLISECONDS);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are live only between onResume and onPause, so labels stop updating while the
        // activity is in the background even though the timer keeps running.
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveLabelReceiver, labelFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveViewportReceiver, viewportFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveLabelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveViewportReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further moveViewport ticks; without it the executor thread would keep posting work
        // for a destroyed activity.
        scheduler.shutdown();
    }

    private TextView createHorizontalLabel()
    {
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.obrorix_red));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The font asset is loaded anew for every label created.
        tv.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/KlavikaBold.ttf"));
        tv.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets each of the ten labels take an equal share of the strip
        // when it is a horizontal LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * startTime and xSize are in ms; each label is placed at its time's fraction of the viewport
     * across the strip, then the leftmost is recycled once fully off the strip.
     */
    private void moveHorizontalLabels(final long startTime, final long xSize, final boolean eda)
    {
        final ViewGroup labelArea = eda ? edaHLabelsArea : bvpHLabelsArea;
        final LinkedList<TimeLabel> labelList = eda ? edaHLabelList : bvpHLabelList;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int labelAreaWidth = labelArea.getWidth();
                for (TimeLabel tl : labelList) {
                    // Example: startTime S, xSize 15000, strip 900 px wide; a label 6000 ms after
                    // S lands at 6000 / 15000 × 900 = 360 px, and one before S gets a negative x.
                    float x = (float)(tl.time - startTime) / xSize * labelAreaWidth;
                    if (x < tl.label.getX()) tl.label.setX(x); // labels only move leftwards
                }

                // check if the first is finished
                TimeLabel first = labelList.getFirst();
                int firstWidth = first.label.getWidth();
                // Fully off the strip means its right edge is left of zero, that is, x below minus
                // its own width.
                if (first.label.getX() < -firstWidth) {
                    TimeLabel removedFirst = labelList.remove();
                    // The recycled label takes the slot two seconds after the current tail and is
                    // parked just past the right edge; because moves are leftward-only, it stays
                    // there until its computed x drops below that spot.
                    removedFirst.time = labelList.getLast().time + MSECS_PER_LABEL;
                    removedFirst.label.setText(hLabelFormat.format(new Date(removedFirst.time)));
                    removedFirst.label.setX(labelAreaWidth + firstWidth);
                    labelList.add(removedFirst);
                }
            }
        });
    }

    /**
     * Copies five tick strings from a broadcast into the BVP or EDA column chosen by the "bid"
     * entry.
     */
    private class DidReceiveLabelReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getParcelableExtra("data");
            final String[] labels = b.getStringArray("vlabels");
            // Fewer than five entries drops the message; entries beyond the fifth are unused.
            if (labels.length < 5) return;
            String bid = b.getString("bid");
            // Calling equals on the constant tolerates a missing bid; an unknown or null bid
            // matches neither branch and is ignored.
            if (BVP_BID.equals(bid)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bvpVLabel0.setText(labels[0]);
                        bvpVLabel1.setText(labels[1]);
                        bvpVLabel2.setText(labels[2]);
                        bvpVLabel3.setText(labels[3]);
                        bvpVLabel4.setText(labels[4]);
                    }
                });
            } else if (EDA_BID.equals(bid)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edaVLabel0.setText(labels[0]);
                        edaVLabel1.setText(labels[1]);
                        edaVLabel2.setText(labels[2]);
                        edaVLabel3.setText(labels[3]);
                        edaVLabel4.setText(labels[4]);
                    }
                });
            }

        }
    }

    /**
     * Converts the viewport start and size from seconds to ms and, on every fourth message, moves
     * both label strips with the same values.
     */
    private class DidReceiveViewportReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle b = intent.getParcelableExtra("data");
            // Example: a start of 12.5 s becomes 12500 ms; any fraction of a millisecond is
            // truncated by the cast.
            long leftEnd = (long) (b.getDouble("viewport.start")*1000.0);
            long sizeMs = (long) (b.getDouble("viewport.size")*1000.0);
            if (frameCounter % 4 == 0) {
                moveHorizontalLabels(leftEnd, sizeMs, true);
                moveHorizontalLabels(leftEnd, sizeMs, false);
            }
            // The increment follows the check, so a message arriving with the counter at 0 moves
            // the labels and the next three do not.
            frameCounter = (frameCounter + 1) % 4;
        }
    }
}
