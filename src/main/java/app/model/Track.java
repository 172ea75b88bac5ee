/*
 * Serializable track with ids, a name, a code, Link features, Route segments and a list of map
 * coordinates. The coordinate list is transient, so custom writeObject and readObject methods send
 * it as one flat double array after the default fields. The two methods must keep the same order
 * and layout for a written track to read back.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Track implements Serializable {
    private int id, path_id, level, start_index, end_index;
    private String name, code;
    private ArrayList<Link> features;
    private transient ArrayList<LatLng> trackpoints;
    private ArrayList<Route> segments;

    public ArrayList<Link> getDescriptions() {
        return features;
    }

    /**
     * Computes end_index minus start_index; for example, 40 and 15 give 25.
     */
    public int getElevation() {
        return end_index - start_index;
    }

    public long getId() {
        return id;
    }

    public int getLength() {
        return level;
    }

    public String getLogo() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Route> getSegments() {
        return segments;
    }

    public ArrayList<LatLng> getTrackPoints() {
        return trackpoints;
    }

    /**
     * Mirrors writeObject: default fields first, then the array, taken two entries at a time as
     * latitude then longitude. An array [45.1, 7.6, 45.2, 7.7] becomes two points.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // Restore non-transient properties
        inputStream.defaultReadObject();
        // Read the transient values
        double[] coordinates = (double[]) inputStream.readObject();
        // Capacity is half the array length, because each point occupies two doubles.
        trackpoints = new ArrayList<>(coordinates.length / 2);
        for (int i = 0; i < coordinates.length; i += 2) {
            trackpoints.add(new LatLng(coordinates[i], coordinates[i + 1]));
        }
    }

    /**
     * A null trackpoints list makes trackpoints.size() throw, so writing needs a non-null list. An
     * empty list writes a zero-length array, which reads back as an empty list.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        // Write non-transient properties
        outputStream.defaultWriteObject();
        // Write the transient values
        double[] coordinates = new double[trackpoints.size() * 2];
        int index = 0;
        for (LatLng latLng : trackpoints) {
            // Point k occupies slots 2k and 2k+1, latitude first, which is the layout readObject
            // expects.
            coordinates[index * 2] = latLng.latitude;
            coordinates[index * 2 + 1] = latLng.longitude;
            index++;
        }
        outputStream.writeObject(coordinates);
    }

    @Override
    public String toString() {
        return "Track{" +
                "id=" + id +
                ", path_id=" + path_id +
                ", name='" + name + '\'' +
                ", trackpoints=" + trackpoints +
                '}';
    }

    /**
     * end_index comes before start_index in the arguments; swapping them flips the sign of
     * getElevation. path_id is stored but is only visible through toString.
     */
    public Track(int id, int path_id, String name, ArrayList<Link> features, String code, ArrayList<Route> segments, int end_index, int start_index, int level, ArrayList<LatLng> trackpoints) {
        this.id = id;
        this.path_id= path_id;
        this.name = name;
        this.features = features;
        this.end_index = end_index;
        this.start_index = start_index;
        this.level = level;
        this.trackpoints = trackpoints;
        this.code = code;
        this.segments = segments;
    }
}
