package io.github.obvevik.sabeel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "example.app.lafifa";
  public static final String FLAVOR = "lafifa";
  public static final boolean STANDALONE = true;
  public static final int VERSION_CODE = 29910672;
  public static final String VERSION_NAME = "1.184.0";
  // The trusted code-signing key(s) for this build, | separated:
  // an empty one = a build with no code guard.
  public static final String CODE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbLevqcB+uzsPK+SaFQRz3eaFcqNdkBnRfVdx5ZsmjwA59MXKAVeUdjRCH1mPrzcKQ1xywh2ckaH5TPAY4KiaYw==|";
}
