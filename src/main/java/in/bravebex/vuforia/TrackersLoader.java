package in.bravebex.vuforia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.STORAGE_TYPE;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Loads the QR controllers' targets from an asset. The asset names each target the controllers
 * look for, in this form:
 *
 * <pre>
 * &lt;controllers&gt;
 *     &lt;target name="RealControllerV1" /&gt;
 * &lt;/controllers&gt;
 * </pre>
 *
 * The same asset is loaded into the object tracker as its dataset.
 */
public class TrackersLoader {
	private static final String TARGET_TAG = "target";
	private static final String NAME_ATTRIBUTE = "name";

	private final String assetConfigName;
	private final ArrayList<String> targetNames = new ArrayList<>();
	private DataSet dataSet = null;

	public TrackersLoader(String assetConfigName) {
		this.assetConfigName = assetConfigName;
	}

	/**
	 * Reads the target names, then loads the asset as a dataset of the tracker and activates it.
	 * Runs on the session's init thread.
	 */
	void loadTrackersData(Context context, ObjectTracker objectTracker) throws VuforiaSessionException {
		readTargetNames(context);

		DataSet newDataSet = objectTracker.createDataSet();
		if (newDataSet == null) {
			throw new VuforiaSessionException("Cannot create a dataset for " + assetConfigName);
		}
		if (!newDataSet.load(assetConfigName, STORAGE_TYPE.STORAGE_APPRESOURCE)) {
			objectTracker.destroyDataSet(newDataSet);
			throw new VuforiaSessionException("Cannot load dataset " + assetConfigName);
		}
		if (!objectTracker.activateDataSet(newDataSet)) {
			objectTracker.destroyDataSet(newDataSet);
			throw new VuforiaSessionException("Cannot activate dataset " + assetConfigName);
		}
		dataSet = newDataSet;
	}

	/**
	 * Deactivates and drops the dataset, if one is loaded.
	 */
	void unloadTrackersData(ObjectTracker objectTracker) {
		if (dataSet != null) {
			objectTracker.deactivateDataSet(dataSet);
			objectTracker.destroyDataSet(dataSet);
			dataSet = null;
		}
	}

	/**
	 * True for a name that the asset lists.
	 */
	boolean isTarget(String name) {
		return targetNames.contains(name);
	}

	private void readTargetNames(Context context) throws VuforiaSessionException {
		ArrayList<String> names = new ArrayList<>();
		try (InputStream in = context.getAssets().open(assetConfigName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && TARGET_TAG.equals(parser.getName())) {
					String name = parser.getAttributeValue(null, NAME_ATTRIBUTE);
					if (!TextUtils.isEmpty(name)) {
						names.add(name);
					}
				}
			}
		} catch (IOException | XmlPullParserException e) {
			throw new VuforiaSessionException("Cannot read " + assetConfigName + ": " + e.getMessage());
		}

		if (names.isEmpty()) {
			throw new VuforiaSessionException("No targets in " + assetConfigName);
		}

		targetNames.clear();
		targetNames.addAll(names);
	}
}
