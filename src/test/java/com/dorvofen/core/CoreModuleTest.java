/*
 * Robolectric tests of core start-up and of point parcelling. The first test subclasses CoreModule
 * to log the freshInstall and sdkIsUpdated flags of each onCoreInitialized call into a static
 * list. It then alternates core init with module construction, checking the flag pairs and the
 * session environment in order. The second test builds a PwPoint through reflection, round-trips
 * it through a Parcel and checks the defaults it comes back with.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;

import com.dorvofen.mapping.model.PwPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreModuleTest {

    /**
     * Shared by every RecordingModule; holds one "freshInstall/sdkIsUpdated" string per start, in
     * call order.
     */
    private static final List<String> STARTS = new ArrayList<>();

    static class RecordingModule extends CoreModule {
        RecordingModule(String sdkVersion, String environment) {
            super("Recording", sdkVersion, "1.0.0", environment);
        }

        @Override
        protected void onCoreInitialized(Context context, boolean freshInstall, boolean sdkIsUpdated) {
            STARTS.add(freshInstall + "/" + sdkIsUpdated);
        }
    }

    @Test
    public void startsModulesWithFreshInstallAndUpdateFromTheStoredVersion() {
        PwCoreModule.getInstance().init(RuntimeEnvironment.getApplication(), "app", "key");
        // Drops anything recorded during the first init, so the expected list holds only the
        // starts that follow.
        STARTS.clear();

        new RecordingModule("1.0.0", "stage");
        // Both "stage" and "DEV" are expected to map to their enum values, so the case of the
        // environment name need not match.
        assertEquals(PwCoreSession.Environment.STAGE, PwCoreSession.getInstance().getEnvironment());
        PwCoreModule.getInstance().init(RuntimeEnvironment.getApplication(), "app", "key");
        new RecordingModule("1.1.0", "DEV");

        // Expects, in order, a fresh-install start, a plain restart and an update start, once the
        // stored version 1.0.0 meets the newer 1.1.0.
        assertEquals(Arrays.asList("true/false", "false/false", "false/true"), STARTS);
        // The environment follows the most recently constructed module.
        assertEquals(PwCoreSession.Environment.DEV, PwCoreSession.getInstance().getEnvironment());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void parcelledPointWithoutIconGetsTheIconOfTheScreenDensityBucket() throws Exception {
        PwCoreModule.getInstance().init(RuntimeEnvironment.getApplication(), "app", "key");
        // The no-argument constructor and the poiType field are not accessible, so reflection
        // opens both; the point gets type 5 and no icon.
        Constructor<PwPoint> constructor = PwPoint.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        PwPoint point = constructor.newInstance();
        Field poiType = PwPoint.class.getDeclaredField("poiType");
        poiType.setAccessible(true);
        poiType.setInt(point, 5);

        Parcel parcel = Parcel.obtain();
        point.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        PwPoint unparcelled = PwPoint.CREATOR.createFromParcel(parcel);

        // Under the xhdpi qualifier, the missing icon is expected as BASE_ICON_URL plus type plus
        // "_higher.png", here 5_higher.png.
        assertEquals(com.dorvofen.mapping.Config.BASE_ICON_URL + "5_higher.png", unparcelled.getIconUrl());
        assertEquals(0, unparcelled.getMetaData().size());
    }
}
