// Stand-in for android-maps-utils: com.google.maps.android.clustering.view.DefaultClusterRenderer.
// Puts one marker per cluster of 4 or more items (as the real one) and one marker per item otherwise,
// replacing the markers of the previous pass; no animation, no count bubble.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    /**
     * Context and cluster manager are ignored here, while the real renderer keeps and uses both.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Markers are replaced at once on the calling thread, while the real renderer queues the work
     * and updates the map later.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet())
            marker.remove();
        for (Marker marker : itemMarkers.keySet())
            marker.remove();
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(cluster.getPosition())), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition()).title(item.getTitle()));
                    itemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
