package ai.dalvetor.runwars;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.dalvetor.runwars";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026092502;
  public static final String VERSION_NAME = "0.1.0";
  public static final String API_BASE_URL = "https://api.game.example/v1";
  public static final String MAP_RENDERER = "vulkan";
  public static final String RUSTORE_PROJECT_ID = "";
  public static final String WEB_BASE_URL = "https://game.example";
}
