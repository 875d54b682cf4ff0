/*
 * Holds process-wide application state behind a static instance. The first AppBase constructed
 * registers itself there, and getInstance builds a default one when none exists. start must be
 * called once with a settings store: it loads the stored values, listens for changes and reruns
 * initLogging after each change, so file logging follows the persisted flags. AppVersion and the
 * version label are built lazily from the flavor or the package info and cached on the instance.
 * AppSettings binds the debug flag, the file-logging flags and the log-file path to preference
 * keys resolved from string resources.
 */
package de.evnelia;

import android.app.Application;
import android.content.pm.PackageInfo;

import de.garrotec.mc.R;

import java.io.File;
import java.util.Date;

public abstract class AppBase<E extends AppBase.AppSettings> extends Application
{
  /**
   * Version derived from the flavor string, else the installed package's versionName, else
   * "0.0.0"; only the first two dot-separated parts are parsed as numbers.
   */
  public static final class AppVersion
  {
    public final String name;// text-repraesentation
    public final int major;// grosse hauptversionsnummer
    public final int minor;

    public AppVersion(Date installDate, String flavor)
    {
      final PackageInfo info = getPackageInfoSafe();

      String name = flavor;
      if (name == null)
      {
        if (info != null)
        {
          name = info.versionName;
        }
        else
        {
          name = "0.0.0";
        }
      }
      this.name = name;

      StringArray com = StringUtils.split(name, "\\.");

      // Example: "2.10-beta" splits into "2" and "10-beta", giving major 2 and minor 0 because the
      // second part does not parse; "3" alone gives minor 0 since index 1 is past the end.
      this.major = parsePart(com, 0);
      this.minor = parsePart(com, 1);
    }

    //---------------------------------------

    public static int parsePart(StringArray com, int index)
    {
      // A missing part and a non-numeric part both yield 0 instead of throwing.
      if (index >= com.size())
      {
        return 0;
      }

      try
      {
        return Integer.parseInt(com.get(index));
      }
      catch (NumberFormatException nfe)
      {
        return 0;
      }
    }

    @Override
    public String toString()
    {
      return this.name;
    }
  }

  //-----------------------------------------------------------------

  public enum SettingKey implements ConfigStore.ConfigKey
  {
    KEY(R.string.FXA_APPLBASE_KEY),
    DEBUG(R.string.FXA_APPLBASE_DEBUG),
    FLOG_FLAG(R.string.FXA_APPLBASE_FLOG_FLAG),
    FLOG_FLSH(R.string.FXA_APPLBASE_FLOG_FLUSH),
    FLOG_NAME(R.string.FXA_APPLBASE_FLOG_NAME),
  ;

    public final int resId;

    SettingKey(int resId)
    {
      this.resId = resId;
    }

    /**
     * The key text is looked up in the string resources on every call, so the persisted key
     * follows the resource value.
     */
    @Override
    public String getKey()
    {
      return ResourceUtils.getString(this.resId);
    }
  }

  public static AppBase<? extends AppSettings> instance = null;

  /**
   * Falls back to an anonymous default instance with debug off and no manager class; its
   * constructor already stores it in instance, and start then loads default AppSettings before the
   * warning is logged.
   */
  public static AppBase<? extends AppSettings> getInstance()
  {
    if (instance != null)
    {
      return instance;
    }

    final AppBase<AppSettings> app = new AppBase<AppSettings>(null, "FXA_Default", 0, new Date())
    {
    };
    instance = app;
    app.start(new AppSettings());

    Logger.warning("FXAapplication", "Not installed!");

    return instance;
  }

  public static boolean isDebug()
  {
    return getInstance().debug;
  }

  /** interner name */
  public static String getAppName()
  {
    return getInstance().appName;
  }

  public static File getAppDataDir()
  {
    return AppContext.getDataDir();
  }

  /**
   * Reads the static instance directly, so an instance must already exist; the version is computed
   * on the first call and reused afterwards.
   */
  public static AppVersion getAppVersion()
  {
    if (instance.version == null)
    {
      instance.version = new AppVersion(instance.installDate, instance.flavor);
    }

    return instance.version;
  }

  public String versionLabel = null;

  /**
   * Cached after first use. For appName "MyApp" and version name "1.2" the label is "MyApp - 1.2".
   */
  public static String getVersionLabel()
  {
    if (instance.versionLabel == null)
    {
      instance.versionLabel = getAppName() + " - " + getAppVersion();
    }

    return instance.versionLabel;
  }

  public static boolean isDebuggable()
  {
    // True for a debug build or when the stored debug flag is set; this goes through getSettings,
    // so start must have run first.
    return AppContext.isDebugBuild() || getInstance().getSettings().debugFlag.value;
  }

  //---------------------------------------

  public final boolean debug;
  public final String appName;
  public final String flavor;
  public final Date installDate;
  public BaseActivity manager;
  public AppVersion version;
  public E settings;

  public static BaseActivity getManager()
  {
    return getInstance().manager;
  }

  /**
   * A failure of the package-manager lookup, of any Throwable type, yields null.
   */
  public static PackageInfo getPackageInfo()
  {
    final Application ctx = AppContext.getApplication();
    try
    {
      return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }
    catch (final Throwable tex)
    {
      return null;
    }
  }

  /**
   * app-info abfragen<br>
   * null, falls die abfrage fehlschlaegt.
   */
  public static PackageInfo getPackageInfoSafe()
  {
    return getPackageInfo();
  }

  public AppBase(Class<? extends BaseActivity> manager, String appName, int debug, Date installDate)
  {
    // A null flavor makes AppVersion take its name from the package info.
    this(manager, appName, debug, installDate, null);
  }

  public AppBase(Class<? extends BaseActivity> manager, String appName, int debug, Date installDate,
                 String flavor)
  {
    super();

    assert instance == null;
    // Any positive debug value turns debug on; 0 or a negative value leaves it off.
    this.debug = debug > 0;
    this.appName = appName;
    this.installDate = installDate;
    this.flavor = flavor;

    // Only the first instance becomes the static instance and registers the shutdown hook, which
    // logs the exit with the version label and then shuts the file logger down.
    if (instance == null)
    {
      instance = this;

      Runtime.getRuntime().addShutdownHook(new Thread()
      {
        @Override
        public void run()
        {
          Logger.info("FXAapplication", "App exited.", getVersionLabel());

          FileLogger.shutdown();
        }
      });
    }
  }

  public final E getSettings()
  {
    assert this.settings != null;
    return this.settings;
  }

  //-----------------------------------------------------------------

  @Override
  public void onCreate()
  {
    super.onCreate();

    /* FXA */
    AppContext.init(this, this.appName, null);
  }

  @Override
  public void onTerminate()
  {
    super.onTerminate();

    AppContext.shutdown();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Field initializers run before the constructor body calls applyLoggingConfig, so the flags
   * (default false) and the default log file in the data directory already exist when they are
   * bound to preferences.
   */
  public static class AppSettings extends ConfigStore
  {
    public final BooleanValue debugFlag = new BooleanValue(false);
    public final BooleanValue flogFlag = new BooleanValue(false);
    public final BooleanValue flogFlush = new BooleanValue(false);
    public final FileSetting logFile = new FileSetting(new File(AppContext.getDataDir(), "log.txt"));

    public AppSettings(ConfigStore.ConfigKey key)
    {
      super(key);

      applyLoggingConfig();
    }

    public AppSettings()
    {
      this(SettingKey.KEY);
    }

    public final void applyLoggingConfig()
    {
      try
      {
        // With external storage in use, the log file goes into the parent of the external cache
        // directory; any exception here keeps the default file in the data directory.
        if (AppContext.useExternalStorage())
        {
          this.logFile.setFile(new File(AppContext.getApplication().getExternalCacheDir().getParentFile(), "log.txt"));
        }
      }
      catch (Throwable tex)
      {
        // fehler ignorieren
      }

      BooleanPreference.create(this, this.debugFlag, SettingKey.DEBUG);

      BooleanPreference.create(this, this.flogFlag, SettingKey.FLOG_FLAG);
      BooleanPreference.create(this, this.flogFlush, SettingKey.FLOG_FLSH);
      FilePreference.create(this, this.logFile, SettingKey.FLOG_NAME, false, ".txt");
    }
  }

  public void refresh()
  {
    initLogging();
  }

  /**
   * Call once only: the asserts reject a null argument and a second call. Values are loaded before
   * the listener is added, and refresh then runs once explicitly so that logging reflects the
   * loaded settings from the start.
   */
  public void start(E settings)
  {
    assert settings != null;
    assert this.settings == null;
    this.settings = settings;

    this.settings.loadAll();

    this.settings.addListener(new ConfigStore.ConfigListener()
    {
      @Override
      public void onChanged()
      {
        AppBase.this.refresh();
      }
    });
    refresh();

    final String appName = this.getAppName();
    Logger.info(appName, "(%s) started successfully.", this.getVersionLabel());
  }

  public final void initLogging()
  {
    AndroidLogSink.install();
    // The current file logger is shut down first. A change that turns file logging off therefore
    // stops it, and a change of file or flush mode reopens the logger with the new values.
    FileLogger.shutdown();

    if (this.settings.flogFlag.value || AppContext.isForceLogging())
    {
      final File file = this.settings.logFile.getFile();
      // Forced logging also forces auto-flush, whatever the stored flush flag says.
      final boolean autoFlush = this.settings.flogFlush.value || AppContext.isForceLogging();
      FileLogger.init(file, autoFlush);
    }
  }

}
