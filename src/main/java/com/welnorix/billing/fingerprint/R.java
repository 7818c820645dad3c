package com.welnorix.billing.fingerprint;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int additional_trusted_origins = 0x7f030000;
  }

  public static final class bool {
    private bool() {}

    public static int enableNotification = 0x7f050002;

    public static int enableSiteSettingsShortcut = 0x7f050003;
  }

  public static final class color {
    private color() {}

    public static int backgroundColor = 0x7f06001d;

    public static int colorPrimary = 0x7f060031;

    public static int colorPrimaryDark = 0x7f060032;

    public static int navigationColor = 0x7f0602f1;

    public static int navigationColorDark = 0x7f0602f2;

    public static int navigationDividerColor = 0x7f0602f3;

    public static int navigationDividerColorDark = 0x7f0602f4;

    public static int shortcut_background = 0x7f060305;
  }

  public static final class drawable {
    private drawable() {}

    public static int shortcut_legacy_background = 0x7f0800e4;

    public static int splash = 0x7f0800e5;
  }

  public static final class integer {
    private integer() {}

    public static int splashScreenFadeOutDuration = 0x7f0a0043;
  }

  public static final class mipmap {
    private mipmap() {}

    /** Main launcher icon. */
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_maskable = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int web_app_manifest = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int appName = 0x7f11001c;

    public static int assetStatements = 0x7f11001e;

    public static int fallbackType = 0x7f110037;

    public static int generatorApp = 0x7f11003f;

    public static int hostName = 0x7f110044;

    public static int launchUrl = 0x7f110047;

    public static int launcherName = 0x7f110048;

    public static int orientation = 0x7f1100ad;

    public static int providerAuthority = 0x7f1100b3;

    public static int webManifestUrl = 0x7f1100bb;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f140000;

    public static int shortcuts = 0x7f140001;
  }
}
