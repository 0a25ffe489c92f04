/*
 * Holds one waypoint's settings as mutable fields and converts them to and from a Gson JsonObject.
 * toJson writes nearly every field, but it leaves out dimension, followUuid and followName when
 * they are null, and it writes the figure keys only when kind is FIGURE. Among those figure keys,
 * the widths and the tilt are written only when they differ from zero. fromJson starts from a
 * fresh instance, whose field initializers act as defaults, and overwrites each field whose key is
 * present and not JSON null. The home position, scale, rotation mode and angle fall back to the
 * live values just read. The kind string picks the variant through the is* checks.
 */
package com.evsario.customwaypointsplugin;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Fields are package-private so other classes can read them directly, as the entity listener does
 * with the follow fields. The initializers are the defaults for both new waypoints and keys
 * missing from JSON.
 */
final class StoredWaypoint {
    String id;
    String dimension;
    /**
     * Matched case-sensitively by the is* methods. A value such as "timer", or any string other
     * than the four checked constants, makes all four checks false.
     */
    String kind = "STATIC";
    double x;
    double y = 64;
    double z;
    /**
     * The home* fields shadow the live position, scale and rotation. When their keys are absent,
     * fromJson copies the loaded live values into them.
     */
    double homeX;
    double homeY = 64;
    double homeZ;
    double offsetX;
    double offsetY;
    double offsetZ;
    float scale = 1;
    float homeScale = 1;
    String rotationMode = "FOLLOW_CAMERA";
    String homeRotationMode = "FOLLOW_CAMERA";
    String renderMode = "BEHIND";
    float rotationDegrees;
    float homeRotationDegrees;
    boolean background;
    int backgroundColor;
    float backgroundOpacity = .35f;
    float backgroundScale = 1;
    String backgroundStyle = "SQUARE";
    int fadeInTicks;
    int fadeOutTicks;
    float opacity = 1;
    String animationIn = "none";
    String animationOut = "none";
    boolean textBackground;
    String rawText;
    /**
     * The entity listener matches these against a dying entity, either by exact UUID or by a
     * case-insensitive name.
     */
    UUID followUuid;
    String followName;
    long timerRemainingTicks;
    boolean timerPaused;
    String timerTemplate = "\"00:00:00\"";
    String sound = "none";
    long counterTicks;
    boolean counterDecimals;
    String counterTemplate = "counter";
    String figureShape = "circle";
    float figureRadius = 1;
    float figureHeight = 1;
    int figureColor = 0xffff55;
    /**
     * Zero means unset. toJson writes the pair only when both are positive, so a single positive
     * width is dropped and reads back as 0.
     */
    float figureWidthX;
    float figureWidthZ;
    float figurePitch;
    float figureRoll;
    /**
     * Stays -1 unless set, and it is written even at that value. fromJson uses -1 for a missing
     * key, so the default round-trips.
     */
    double removeRadius = -1;
    int removeRadiusFadeoutTicks;

    StoredWaypoint(String id) {
        this.id = id;
        // Display text starts equal to the id until something replaces it. fromJson applies the
        // same fallback.
        this.rawText = id;
    }

    String normalizedId() {
        // Locale.ROOT keeps the lowercasing the same on every default locale, so ids compare
        // identically whatever the machine's locale.
        return id.toLowerCase(Locale.ROOT);
    }

    boolean isTimer() {
        // Putting the constant first makes the check null-safe, so a null kind yields false
        // instead of throwing.
        return "TIMER".equals(kind);
    }

    boolean isCounter() {
        return "COUNTER".equals(kind);
    }

    boolean isFollow() {
        return "FOLLOW".equals(kind);
    }

    boolean isFigure() {
        return "FIGURE".equals(kind);
    }

    JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        // Left out when null, and fromJson then reads null back.
        if (dimension != null) {
            object.addProperty("dimension", dimension);
        }
        object.addProperty("kind", kind);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("z", z);
        object.addProperty("homeX", homeX);
        object.addProperty("homeY", homeY);
        object.addProperty("homeZ", homeZ);
        object.addProperty("offsetX", offsetX);
        object.addProperty("offsetY", offsetY);
        object.addProperty("offsetZ", offsetZ);
        object.addProperty("scale", scale);
        object.addProperty("homeScale", homeScale);
        object.addProperty("rotationMode", rotationMode);
        object.addProperty("homeRotationMode", homeRotationMode);
        object.addProperty("renderMode", renderMode);
        object.addProperty("rotationDegrees", rotationDegrees);
        object.addProperty("homeRotationDegrees", homeRotationDegrees);
        object.addProperty("background", background);
        object.addProperty("backgroundColor", backgroundColor);
        object.addProperty("backgroundOpacity", backgroundOpacity);
        object.addProperty("backgroundScale", backgroundScale);
        object.addProperty("backgroundStyle", backgroundStyle);
        object.addProperty("fadeInTicks", fadeInTicks);
        object.addProperty("fadeOutTicks", fadeOutTicks);
        object.addProperty("opacity", opacity);
        object.addProperty("animationIn", animationIn);
        object.addProperty("animationOut", animationOut);
        object.addProperty("textBackground", textBackground);
        object.addProperty("rawText", rawText);
        object.addProperty("timerRemainingTicks", timerRemainingTicks);
        object.addProperty("timerPaused", timerPaused);
        object.addProperty("timerTemplate", timerTemplate);
        object.addProperty("sound", sound);
        object.addProperty("counterTicks", counterTicks);
        object.addProperty("counterDecimals", counterDecimals);
        object.addProperty("counterTemplate", counterTemplate);
        object.addProperty("removeRadius", removeRadius);
        object.addProperty("removeRadiusFadeoutTicks", removeRadiusFadeoutTicks);
        if (followUuid != null) {
            // Stored as the UUID's standard string form, which UUID.fromString parses back in
            // fromJson.
            object.addProperty("followUuid", followUuid.toString());
        }
        if (followName != null) {
            object.addProperty("followName", followName);
        }
        if (isFigure()) {
            object.addProperty("figureShape", figureShape);
            object.addProperty("figureRadius", figureRadius);
            object.addProperty("figureHeight", figureHeight);
            object.addProperty("figureColor", figureColor);
            if (figureWidthX > 0 && figureWidthZ > 0) {
                object.addProperty("figureWidthX", figureWidthX);
                object.addProperty("figureWidthZ", figureWidthZ);
            }
            // The pitch and roll are written as a pair if either is nonzero. When absent, both
            // read back as 0, so an untilted figure round-trips unchanged.
            if (figurePitch != 0 || figureRoll != 0) {
                object.addProperty("figurePitch", figurePitch);
                object.addProperty("figureRoll", figureRoll);
            }
        }
        return object;
    }

    static StoredWaypoint fromJson(JsonObject object) {
        StoredWaypoint waypoint = new StoredWaypoint(getString(object, "id", "waypoint"));
        waypoint.dimension = getString(object, "dimension", null);
        waypoint.kind = getString(object, "kind", waypoint.kind);
        waypoint.x = getDouble(object, "x", waypoint.x);
        waypoint.y = getDouble(object, "y", waypoint.y);
        waypoint.z = getDouble(object, "z", waypoint.z);
        // Must come after x, y and z are read, because the fallbacks are the loaded values. For
        // example, {"x":10} gives x=10 and homeX=10, while y and homeY both stay 64.
        waypoint.homeX = getDouble(object, "homeX", waypoint.x);
        waypoint.homeY = getDouble(object, "homeY", waypoint.y);
        waypoint.homeZ = getDouble(object, "homeZ", waypoint.z);
        waypoint.offsetX = getDouble(object, "offsetX", 0);
        waypoint.offsetY = getDouble(object, "offsetY", 0);
        waypoint.offsetZ = getDouble(object, "offsetZ", 0);
        waypoint.scale = getFloat(object, "scale", waypoint.scale);
        // Falls back to the scale just read, not to 1, so a saved scale of 2 without homeScale
        // gives homeScale 2.
        waypoint.homeScale = getFloat(object, "homeScale", waypoint.scale);
        waypoint.rotationMode = getString(object, "rotationMode", waypoint.rotationMode);
        waypoint.homeRotationMode = getString(object, "homeRotationMode", waypoint.rotationMode);
        waypoint.renderMode = getString(object, "renderMode", waypoint.renderMode);
        waypoint.rotationDegrees = getFloat(object, "rotationDegrees", 0);
        waypoint.homeRotationDegrees = getFloat(object, "homeRotationDegrees", waypoint.rotationDegrees);
        waypoint.background = getBoolean(object, "background", false);
        waypoint.backgroundColor = getInt(object, "backgroundColor", 0);
        waypoint.backgroundOpacity = getFloat(object, "backgroundOpacity", waypoint.backgroundOpacity);
        waypoint.backgroundScale = getFloat(object, "backgroundScale", waypoint.backgroundScale);
        waypoint.backgroundStyle = getString(object, "backgroundStyle", waypoint.backgroundStyle);
        waypoint.fadeInTicks = getInt(object, "fadeInTicks", 0);
        waypoint.fadeOutTicks = getInt(object, "fadeOutTicks", 0);
        waypoint.opacity = getFloat(object, "opacity", 1);
        waypoint.animationIn = getString(object, "animationIn", waypoint.animationIn);
        waypoint.animationOut = getString(object, "animationOut", waypoint.animationOut);
        waypoint.textBackground = getBoolean(object, "textBackground", false);
        waypoint.rawText = getString(object, "rawText", waypoint.id);
        waypoint.timerRemainingTicks = getLong(object, "timerRemainingTicks", 0);
        waypoint.timerPaused = getBoolean(object, "timerPaused", false);
        waypoint.timerTemplate = getString(object, "timerTemplate", waypoint.timerTemplate);
        waypoint.sound = getString(object, "sound", waypoint.sound);
        waypoint.counterTicks = getLong(object, "counterTicks", 0);
        waypoint.counterDecimals = getBoolean(object, "counterDecimals", false);
        waypoint.counterTemplate = getString(object, "counterTemplate", waypoint.counterTemplate);
        waypoint.figureShape = getString(object, "figureShape", waypoint.figureShape);
        waypoint.figureRadius = getFloat(object, "figureRadius", waypoint.figureRadius);
        waypoint.figureHeight = getFloat(object, "figureHeight", waypoint.figureHeight);
        waypoint.figureColor = getInt(object, "figureColor", waypoint.figureColor);
        waypoint.figureWidthX = getFloat(object, "figureWidthX", 0);
        waypoint.figureWidthZ = getFloat(object, "figureWidthZ", 0);
        waypoint.figurePitch = getFloat(object, "figurePitch", 0);
        waypoint.figureRoll = getFloat(object, "figureRoll", 0);
        waypoint.removeRadius = getDouble(object, "removeRadius", -1);
        waypoint.removeRadiusFadeoutTicks = getInt(object, "removeRadiusFadeoutTicks", 0);
        // UUID.fromString throws IllegalArgumentException on a malformed string, and nothing here
        // catches it, so the whole load of this waypoint fails.
        if (object.has("followUuid") && !object.get("followUuid").isJsonNull()) {
            waypoint.followUuid = UUID.fromString(object.get("followUuid").getAsString());
        }
        waypoint.followName = getString(object, "followName", null);
        return waypoint;
    }

    /**
     * Each getter returns the fallback when the key is missing or explicitly JSON null. A value of
     * the wrong type makes Gson's getAs* throw, and the exception reaches the caller.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : fallback;
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsFloat() : fallback;
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
    }

    private static long getLong(JsonObject object, String key, long fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : fallback;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsBoolean() : fallback;
    }
}
