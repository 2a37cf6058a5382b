package dev.mivador.redalerttv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;
    public static int ic_banner_background=0x7f05003f;
    public static int purple_200=0x7f05008d;
    public static int purple_500=0x7f05008e;
    public static int purple_700=0x7f05008f;
    public static int teal_200=0x7f05009c;
    public static int teal_700=0x7f05009d;
    public static int tv_banner_background=0x7f0500a0;
    public static int white=0x7f0500a3;
  }

  public static final class drawable {
    private drawable() {}

    public static int blue_rectangle=0x7f07004f;
    public static int button_selector=0x7f070058;
    public static int checkmark=0x7f070059;
    public static int ic_launcher=0x7f070070;
    public static int ic_launcher_banner=0x7f070071;
    public static int orange_rectangle=0x7f0700b0;
    public static int red_cross=0x7f0700b2;
  }

  public static final class id {
    private id() {}

    public static int alertLayout=0x7f090048;
    public static int alertScrollView=0x7f090049;
    public static int checkPermissionButton=0x7f09006b;
    public static int notificationsPermissionStatusTextView=0x7f090117;
    public static int openSettingsButton=0x7f09011b;
    public static int overlayPermissionStatusTextView=0x7f09011c;
    public static int serviceStatusTextView=0x7f09014a;
    public static int startServiceButton=0x7f090158;
    public static int title=0x7f090171;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0c001c;
    public static int alert_overlay_layout=0x7f0c001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_background=0x7f0d0001;
    public static int ic_launcher_foreground=0x7f0d0002;
    public static int ic_launcher_round=0x7f0d0003;
    public static int tv_banner=0x7f0d0004;
    public static int tv_banner_foreground=0x7f0d0005;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0f001c;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0f0020;
    public static int device_id=0x7f0f0036;
    public static int gcm_defaultSenderId=0x7f0f003c;
    public static int google_api_key=0x7f0f003d;
    public static int google_app_id=0x7f0f003e;
    public static int google_crash_reporting_api_key=0x7f0f003f;
    public static int google_storage_bucket=0x7f0f0040;
    public static int project_id=0x7f0f0070;
    public static int restart_required=0x7f0f0073;
    public static int socket_checkbox_summary=0x7f0f0076;
    public static int socket_checkbox_title=0x7f0f0077;
    public static int socket_warning_message=0x7f0f0078;
    public static int warning_title=0x7f0f0080;
  }

  public static final class style {
    private style() {}

    public static int Theme_Redalerttv=0x7f100154;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f130000;
    public static int data_extraction_rules=0x7f130001;
    public static int network_security_config=0x7f130002;
    public static int preferences=0x7f130003;
  }
}
