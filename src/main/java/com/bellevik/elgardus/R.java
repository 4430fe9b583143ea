package com.bellevik.elgardus;

public final class R {
    public static final class array {
        public static final int UpdateSystem_Service=0x7f050002;
        public static final int UpdateSystem_Subdomain=0x7f050000;
        public static final int UpdateSystem_SubdomainComment=0x7f050001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int CyvilorAddressBook_Devmode=0x7f040008;
        public static final int UpdateSystem_bCautionPopup=0x7f040007;
        public static final int bForceDoNotRunUpdate=0x7f040006;
        public static final int bForceUseIncludeLibaray=0x7f040005;
        public static final int bMarketTestMode=0x7f040001;
        public static final int bShowDebugLog=0x7f040003;
        public static final int bTapjoyForceLoad=0x7f040004;
        public static final int bUseTapjoy=0x7f040002;
        public static final int bUseUpdateSystem=0x7f040000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int CyvilorAddressBook_AppId=0x7f030009;
        public static final int CyvilorAdvertise_AppId=0x7f03000a;
        public static final int DisplayOrientation=0x7f030004;
        public static final int MarketAppID=0x7f030003;
        public static final int NativeLibName=0x7f030000;
        public static final int RegisteryName=0x7f030001;
        public static final int TapjoyID=0x7f030005;
        public static final int TapjoySecrectKey=0x7f030006;
        public static final int TargetMarket=0x7f030002;
        public static final int UpdateSystem_Domain=0x7f030007;
        public static final int UpdateSystem_ExternalDownloadPathName=0x7f030008;
        public static final int app_name=0x7f03000b;
    }
}
