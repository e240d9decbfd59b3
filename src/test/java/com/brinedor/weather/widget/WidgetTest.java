/*
 * Robolectric scenarios that drive Host through adding the widget, taps, alarms, screen-on,
 * installing and removing the main app, and removing the widget. Each then checks text,
 * visibility, images, the started activity, the alarm count or the cached weather. Most tests
 * serve a private copy of the sample and rewrite a city in it mid-test. A changed city then proves
 * a fresh fetch happened, and an unchanged one proves none did.
 */
package com.brinedor.weather.widget;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private static final String STORE = "market://details?id=com.brinedor.temperature.weather";
    private static final String SAMPLE = "stubs/weather.json";
    private static final String MAIN_APP = "com.brinedor.temperature.weather";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A copy of the sample that a test may change while the stand-in serves it. */
    private String weather() throws Exception {
        // The copy lives in a folder the rule deletes after each test, so edits never reach the
        // shared sample.
        File file = folder.newFile();
        Files.copy(new File(SAMPLE).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }

    private static void replace(String file, String from, String to) throws Exception {
        Path path = new File(file).toPath();
        // Replaces every occurrence of from, reading and writing as UTF-8.
        Files.write(path, new String(Files.readAllBytes(path), UTF_8).replace(from, to).getBytes(UTF_8));
    }

    private static String text(Host host, int id) {
        return Host.text(host.view(), id);
    }

    private static String cachedCity(Host host) {
        // Reads the manager's in-memory set, which shows whether a fetch ran even when no widget
        // view exists.
        return WeatherDataManager.getInstance(host.app).getCachedWeatherSet().getWeatherModel().getCity();
    }

    // Job 1; at most 5 days (a header and 4 rows), the weekday from dt in seconds
    @Test
    public void addingTheWidgetShowsTheMainAppsWeather() {
        Host host = new Host(SAMPLE, true).addWidget();
        assertEquals("Lisbon", text(host, R.id.city));
        assertEquals("Few clouds", text(host, R.id.weather_des));
        assertEquals("24°/15°", text(host, R.id.max_min));
        assertFalse(host.shows(R.id.loading_error));
        assertTrue(((ImageView) host.view().findViewById(R.id.temp)).getDrawable() != null);
        ViewGroup rows = host.view().findViewById(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        assertEquals("Tue", Host.text(rows.getChildAt(0), R.id.item_week));
        assertEquals("21°/14°", Host.text(rows.getChildAt(0), R.id.item_temp));
        // Adding the widget schedules exactly one periodic alarm.
        assertEquals(1, host.alarms());
    }

    @Test
    public void aLaterUpdateDrawsTheCachedSetAtOnce() throws Exception {
        String file = weather();
        Host host = new Host(file, true).addWidget();
        replace(file, "Lisbon", "Porto");
        int second = host.widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Before run, the new widget already shows the old city, so it was drawn from the cached
        // set without a fetch. After run, the fetch has brought the edited city.
        assertEquals("Lisbon", Host.text(host.widgets.getViewFor(second), R.id.city));
        host.run();
        assertEquals("Porto", Host.text(host.widgets.getViewFor(second), R.id.city));
    }

    // Job 2
    @Test
    public void fahrenheitIsShownWhenTheMainAppAsksForIt() throws Exception {
        String file = weather();
        // Changing the served unit to 1 is enough, since only 0 means Celsius.
        replace(file, "\"temperatureUnit\": 0", "\"temperatureUnit\": 1");
        Host host = new Host(file, true).addWidget();
        assertEquals("76°/59°", text(host, R.id.max_min));
        ViewGroup rows = host.view().findViewById(R.id.linearLayout);
        assertEquals("69°/57°", Host.text(rows.getChildAt(0), R.id.item_temp));
    }

    // Job 3
    @Test
    public void refreshShowsTheSpinnerForFiveSecondsAndFetches() throws Exception {
        String file = weather();
        Host host = new Host(file, true).addWidget();
        replace(file, "Lisbon", "Porto");
        host.step("tap:iv_refresh");
        // rotate rebuilds the view from the views Android keeps, so the spinner state and the new
        // city must be stored there.
        host.step("rotate");
        assertTrue(host.shows(R.id.progress));
        assertFalse(host.shows(R.id.iv_refresh));
        assertEquals("Porto", text(host, R.id.city));
        // Six seconds of real time is past the five-second spinner, so the refresh icon must come
        // back.
        host.step("wait:6");
        host.step("rotate");
        assertFalse(host.shows(R.id.progress));
        assertTrue(host.shows(R.id.iv_refresh));
        assertEquals("Porto", text(host, R.id.city));
    }

    // Job 4; an empty path leaves the skin as it is
    @Test
    public void skinTakesTheBlurredBackground() throws Exception {
        Host host = new Host(SAMPLE, true).addWidget();
        ImageView background = host.view().findViewById(R.id.widget_background);
        // Clearing the image first makes the next check prove that the skin tap set a new one.
        background.setImageDrawable(null);
        host.step("tap:iv_skin");
        Bitmap skin = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(96, skin.getWidth());
        // The width matches the sample background; one pixel keeps the given colour, while another
        // differs from it after the blur.
        assertEquals(0xFF1565C0, skin.getPixel(0, 0));
        assertNotEquals(0xFF1565C0, skin.getPixel(47, 0));
        host.step("rotate");
        // The skin change must not drop the weather text from the kept views.
        assertEquals("Lisbon", text(host, R.id.city));
    }

    @Test
    public void anEmptyBackgroundPathLeavesTheSkin() throws Exception {
        String file = weather();
        replace(file, "stubs/background.png", "");
        Host host = new Host(file, true).addWidget();
        host.step("tap:iv_skin");
        // With the served path emptied, the tap must leave the background unset.
        assertNull(((ImageView) host.view().findViewById(R.id.widget_background)).getDrawable());
    }

    // Jobs 5 and 6; clicks and data stay in the views Android keeps
    @Test
    public void tapsOpenTheMainAppOrItsStorePage() throws Exception {
        Host host = new Host(SAMPLE, true).addWidget();
        // Rotating first means the click handlers must live in the kept views.
        host.step("rotate");
        host.step("tap:relativeLayout");
        assertEquals(MAIN_APP, host.lastActivity());
        host.step("tap:iv_setting");
        assertEquals(MAIN_APP, host.lastActivity());
        host.step("remove-main");
        host.step("rotate");
        // Once the main app is removed, the same tap must open the store page.
        host.step("tap:relativeLayout");
        assertEquals(STORE, host.lastActivity());
    }

    // Job 7; the main app absent: no answer, nothing drawn, a screen-on takes the refresh-tap path
    @Test
    public void installingTheMainAppLaunchesItAndRefreshes() throws Exception {
        Host host = new Host(SAMPLE, false).addWidget();
        // With no main app there is no answer, so the error view shows and the weather layout
        // stays hidden.
        assertTrue(host.shows(R.id.loading_error));
        assertFalse(host.shows(R.id.relativeLayout));
        host.step("screen-on");
        assertTrue(host.shows(R.id.progress));
        host.step("install-main");
        // Installing both launches the main app and draws its weather within the same settled run.
        assertEquals(MAIN_APP, host.lastActivity());
        assertEquals("Lisbon", text(host, R.id.city));
        host.step("remove-main");
        host.step("rotate");
        // Removing the main app keeps the last weather and the single alarm.
        assertEquals("Lisbon", text(host, R.id.city));
        assertEquals(1, host.alarms());
        host.step("tap:iv_setting");
        assertEquals(STORE, host.lastActivity());
    }

    // Job 8; the alarm does nothing with no widget on the home screen
    @Test
    public void theAlarmRefreshesOnlyWhileAWidgetIsShown() throws Exception {
        String file = weather();
        Host host = new Host(file, true).addWidget();
        replace(file, "Lisbon", "Porto");
        host.step("alarm");
        assertEquals("Porto", text(host, R.id.city));
        host.step("remove");
        replace(file, "Porto", "Faro");
        host.step("install-main");
        replace(file, "Faro", "Braga");
        host.step("alarm");
        // After the widget is removed, install-main still fetched Faro into the cache. The later
        // alarm must not fetch, so Braga never arrives.
        assertEquals("Faro", cachedCity(host));
    }

    // Job 9; at most once in 10 minutes
    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        String file = weather();
        Host host = new Host(file, true).addWidget();
        replace(file, "Lisbon", "Porto");
        host.step("screen-on");
        assertEquals("Porto", text(host, R.id.city));
        replace(file, "Porto", "Faro");
        host.step("screen-on");
        // The second screen-on comes moments after the first, so the edited city must not be
        // fetched.
        assertEquals("Porto", text(host, R.id.city));
    }

    // Job 10
    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() throws Exception {
        String file = weather();
        Host host = new Host(file, true).addWidget();
        host.step("remove");
        // Removing the last widget cancels the periodic alarm.
        assertEquals(0, host.alarms());
        replace(file, "Lisbon", "Porto");
        host.step("screen-on");
        // With the service stopped, its screen receiver is gone, so screen-on fetches nothing and
        // the cache keeps the first city.
        assertEquals("Lisbon", cachedCity(host));
    }
}
