package com.obrorix.realtime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrorix.AppTestBase;
import com.obrorix.AruGraphSeries;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class GraphTest extends AppTestBase {

    private static double label(GraphActivity graph, int id) {
        return Double.parseDouble(((TextView) graph.findViewById(id)).getText().toString());
    }

    @Test
    public void graphShowsValueLabelsSpanningThePointsAndScrollingTimeLabels() throws Exception {
        EmpaLinkManager manager = EmpaLinkManager.getInstance(app);
        double now = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < 10; i++) {
            manager.getBvpBuffer().appendData(new AruGraphSeries.AruGraphPoint(now - 5 + i * 0.1, 100 + 10 * i));
            manager.getEdaBuffer().appendData(new AruGraphSeries.AruGraphPoint(now - 5 + i * 0.1, 1 + 0.1 * i));
        }
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup bvpTimes = graph.findViewById(R.id.bvp_hlabel_area);
        waitFor(() -> bvpTimes.getChildAt(0).getX() < 5000
                && !((TextView) graph.findViewById(R.id.graph_eda_vlabel_4)).getText().toString().isEmpty());

        assertTrue(label(graph, R.id.graph_bvp_vlabel_0) >= 190);
        assertTrue(label(graph, R.id.graph_bvp_vlabel_2) < label(graph, R.id.graph_bvp_vlabel_1));
        assertTrue(label(graph, R.id.graph_bvp_vlabel_4) <= 100);
        assertTrue(label(graph, R.id.graph_eda_vlabel_0) >= 1.9);
        assertTrue(label(graph, R.id.graph_eda_vlabel_4) <= 1.0);
        for (int i = 0; i < bvpTimes.getChildCount(); i++) {
            assertTrue(((TextView) bvpTimes.getChildAt(i)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        }
    }
}
