/*
 * Checks the real-time graph screen under Robolectric. One test appends points to the BVP and EDA
 * buffers of the EmpaLinkManager singleton before GraphActivity is built, then advances the main
 * looper and polls until the value labels and scrolling time labels show the expected values. It
 * then destroys the activity and checks that no "arugraph.viewport" broadcast arrives afterwards.
 * A second test checks the size an AruGraphSeries keeps once it is full.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrorix.AppTestBase;
import com.obrorix.AruGraphSeries;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphTest extends AppTestBase {

    /**
     * Parses a TextView's text as a double, so an empty or non-numeric label throws
     * NumberFormatException; this is why the wait below also requires the bottom EDA label to be
     * non-empty.
     */
    private static double label(GraphActivity graph, int id) {
        return Double.parseDouble(((TextView) graph.findViewById(id)).getText().toString());
    }

    @Test
    public void graphShowsValueLabelsSpanningThePointsAndScrollingTimeLabels() throws Exception {
        EmpaLinkManager manager = EmpaLinkManager.getInstance(app);
        // Ten points per buffer, 0.1 s apart, starting 5 s in the past. BVP runs 100, 110 … 190
        // and EDA runs about 1.0 … 1.9, and the label bounds asserted below are these extremes:
        // the top label is at least the maximum and the bottom label at most the minimum.
        double now = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < 10; i++) {
            manager.getBvpBuffer().appendData(new AruGraphSeries.AruGraphPoint(now - 5 + i * 0.1, 100 + 10 * i));
            manager.getEdaBuffer().appendData(new AruGraphSeries.AruGraphPoint(now - 5 + i * 0.1, 1 + 0.1 * i));
        }
        ActivityController<GraphActivity> controller = Robolectric.buildActivity(GraphActivity.class).setup();
        GraphActivity graph = controller.get();
        // Lets 200 ms of looper time pass so callbacks posted during setup run before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup bvpTimes = graph.findViewById(R.id.bvp_hlabel_area);
        waitFor(() -> bvpTimes.getChildAt(0).getX() < 5000
                && !((TextView) graph.findViewById(R.id.graph_eda_vlabel_4)).getText().toString().isEmpty());

        assertTrue(label(graph, R.id.graph_bvp_vlabel_0) >= 190);
        // Value labels go from the highest at index 0 down to the lowest at index 4.
        assertTrue(label(graph, R.id.graph_bvp_vlabel_2) < label(graph, R.id.graph_bvp_vlabel_1));
        assertTrue(label(graph, R.id.graph_bvp_vlabel_4) <= 100);
        assertTrue(label(graph, R.id.graph_eda_vlabel_0) >= 1.9);
        assertTrue(label(graph, R.id.graph_eda_vlabel_4) <= 1.0);
        // Each time label must be two digits for hours, minutes and seconds, separated by colons.
        for (int i = 0; i < bvpTimes.getChildCount(); i++) {
            assertTrue(((TextView) bvpTimes.getChildAt(i)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        }

        // The first time label, once past the left edge, comes back 2 s after the last one.
        waitFor(() -> bvpTimes.getChildAt(0).getX() > bvpTimes.getChildAt(9).getX());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss");
        // Index 9 is taken as the last time label. For example, if it reads 12:00:08, the recycled
        // first label must read 12:00:10.
        LocalTime last = LocalTime.parse(((TextView) bvpTimes.getChildAt(9)).getText(), format);
        assertEquals(last.plusSeconds(2).format(format), ((TextView) bvpTimes.getChildAt(0)).getText().toString());

        // Leaving the screen stops its animation.
        controller.pause().stop().destroy();
        // The real-time sleep plus idle drains anything already queued before the receiver starts
        // counting, so only moves posted after destruction are counted.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger moves = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                moves.incrementAndGet();
            }
        }, new IntentFilter("arugraph.viewport"));
        // Twenty rounds of 10 ms give about 200 ms of real time in which leftover animation work
        // would post a viewport broadcast; the count must stay 0.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, moves.get());
    }

    @Test
    public void fullShortSeriesDropsItsOldestPointToTakeNewOnes() {
        AruGraphSeries series = new AruGraphSeries(5);
        for (int i = 0; i < 6; i++) {
            series.appendData(new AruGraphSeries.AruGraphPoint(i, i));
        }
        // After six appends to a series built with 5, the expected size is 4.
        assertEquals(4, series.getSize());
    }
}
