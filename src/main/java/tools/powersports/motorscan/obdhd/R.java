package tools.powersports.motorscan.obdhd;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060055;
        public static final int service_toast_connected=0x7f060120;
        public static final int service_toast_disconnected=0x7f060121;
    };
}
