package capture.app;

/**
 * Resource identifiers. The nested string class maps each string resource
 * name to a fixed integer id.
 */
public final class R {
  public static final class string {
    public static int Generic_DeleteFromCaptureAndDeviceConfirm=0x7f120199;

    public static int Generic_DeleteFromCaptureAndIPad=0x7f12019a;

    public static int Generic_DeleteFromCaptureAndPhone=0x7f12019b;

    public static int Generic_DeleteFromCaptureAndTablet=0x7f12019c;

    public static int Generic_DeleteItem=0x7f12019d;

    public static int Generic_DeleteOneItemHeader=0x7f12019e;

    public static int Generic_DeletePhotos=0x7f12019f;

    public static int Generic_DeleteXItemsHeader=0x7f1201a0;

    public static int Generic_DeselectAll=0x7f1201a1;

    public static int Generic_Dismiss=0x7f1201a2;

    public static int Generic_DoItLater=0x7f1201a3;

    public static int Generic_DontAllow=0x7f1201a4;

    public static int Generic_Downloading=0x7f1201a5;

    public static int Generic_Edit=0x7f1201a6;

    public static int Generic_Email=0x7f1201a7;

    public static int Generic_Error=0x7f1201a8;

    public static int Generic_ErrorsOccurred=0x7f1201a9;

    public static int Generic_ExternalApp=0x7f1201aa;

    public static int Generic_Fail=0x7f1201ab;

    public static int Generic_FeatureComingSoon=0x7f1201ac;

    public static int Generic_Filename=0x7f1201ad;

    public static int Generic_Gallery=0x7f1201ae;

    public static int Generic_GoToSettings=0x7f1201af;

    public static int Generic_GotIt=0x7f1201b0;

    public static int Generic_Hi=0x7f1201b1;

    public static int Generic_Hide=0x7f1201b2;

    public static int Generic_IPad=0x7f1201b3;

    public static int Generic_Items_Selected=0x7f1201b4;

    public static int Generic_Later=0x7f1201b5;

    public static int Generic_LivePhoto=0x7f1201b6;

    public static int Generic_Loading=0x7f1201b7;

    public static int Generic_Mobile=0x7f1201b8;

    public static int Generic_MobileDataSyncInfo=0x7f1201b9;

    public static int Generic_More=0x7f1201ba;

    public static int Generic_MotionPhoto=0x7f1201bb;

    public static int Generic_Name=0x7f1201bc;

    public static int Generic_NativeShareDirectlyTitle=0x7f1201bd;

    public static int Generic_NativeShareTitle=0x7f1201be;

    public static int Generic_No=0x7f1201bf;

    public static int Generic_NoInternet=0x7f1201c0;

    public static int Generic_NoNetwork=0x7f1201c1;

    public static int Generic_NoSpace=0x7f1201c2;

    public static int Generic_NoUserName=0x7f1201c3;

    public static int Generic_NotEnough_Space=0x7f1201c4;

    public static int Generic_NotNow=0x7f1201c5;

    public static int Generic_Off=0x7f1201c6;

    public static int Generic_Ok=0x7f1201c7;

    public static int Generic_On=0x7f1201c8;

    public static int Generic_One_Item_Selected=0x7f1201c9;

    public static int Generic_Owner=0x7f1201ca;

    public static int Generic_Phone=0x7f1201cb;

    public static int Generic_PhotoWasRemoved=0x7f1201cc;

    public static int Generic_PhotosLibrary=0x7f1201cd;

    public static int Generic_Placeholder_Long=0x7f1201ce;

    public static int Generic_PreparingToShare=0x7f1201cf;

    public static int Generic_Refresh=0x7f1201d0;

    public static int Generic_Retry=0x7f1201d1;

    public static int Generic_SaveToIPad=0x7f1201d2;

    public static int Generic_SaveToPhone=0x7f1201d3;

    public static int Generic_SaveToTablet=0x7f1201d4;

    public static int Generic_Select=0x7f1201d5;

    public static int Generic_SelectAll=0x7f1201d6;

    public static int Generic_SelectNone=0x7f1201d7;

    public static int Generic_Send=0x7f1201d8;

    public static int Generic_Separator=0x7f1201d9;

    public static int Generic_Share=0x7f1201da;

    public static int Generic_ShareNoNetwork=0x7f1201db;

    public static int Generic_SharePhoto=0x7f1201dc;

    public static int Generic_ShareVideo=0x7f1201dd;

    public static int Generic_SharingFailed=0x7f1201de;

    public static int Generic_ShowPhotoInTimeline=0x7f1201df;

    public static int Generic_Skip=0x7f1201e0;

    public static int Generic_SomeItemsStillUploading=0x7f1201e1;

    public static int Generic_SpaceRequirementIPad=0x7f1201e2;

    public static int Generic_SpaceRequirementPhone=0x7f1201e3;

    public static int Generic_SpaceRequirementTablet=0x7f1201e4;

    public static int Generic_Start_Downloading=0x7f1201e5;

    public static int Generic_Subscribe=0x7f1201e6;

    public static int Generic_Success=0x7f1201e7;

    public static int Generic_Syncing=0x7f1201e8;

    public static int Generic_Tablet=0x7f1201e9;

    public static int Generic_Time_AFewSecondsAgo=0x7f1201ea;

    public static int Generic_Time_DayAgo=0x7f1201eb;

    public static int Generic_Time_DayPlural=0x7f1201ec;

    public static int Generic_Time_DaySingular=0x7f1201ed;

    public static int Generic_Time_DaysAgo=0x7f1201ee;

    public static int Generic_Time_HourAgo=0x7f1201ef;

    public static int Generic_Time_HourPlural=0x7f1201f0;

    public static int Generic_Time_HourSingular=0x7f1201f1;

    public static int Generic_Time_HoursAgo=0x7f1201f2;

    public static int Generic_Time_MinuteAgo=0x7f1201f3;

    public static int Generic_Time_MinutePlural=0x7f1201f4;

    public static int Generic_Time_MinuteSingular=0x7f1201f5;

    public static int Generic_Time_MinutesAgo=0x7f1201f6;

    public static int Generic_Time_MonthPlural=0x7f1201f7;

    public static int Generic_Time_MonthSingular=0x7f1201f8;

    public static int Generic_Time_OnDate=0x7f1201f9;

    public static int Generic_Time_Prepositioned_AFewSecondsAgo=0x7f1201fa;

    public static int Generic_Time_Prepositioned_DayAgo=0x7f1201fb;

    public static int Generic_Time_Prepositioned_DaysAgo=0x7f1201fc;

    public static int Generic_Time_Prepositioned_HourAgo=0x7f1201fd;

    public static int Generic_Time_Prepositioned_HoursAgo=0x7f1201fe;

    public static int Generic_Time_Prepositioned_MinuteAgo=0x7f1201ff;

    public static int Generic_Time_Prepositioned_MinutesAgo=0x7f120200;

    public static int Generic_Time_Prepositioned_OnDate=0x7f120201;

    public static int Generic_Time_SecondPlural=0x7f120202;

    public static int Generic_Time_SecondSingular=0x7f120203;

    public static int Generic_Time_YearPlural=0x7f120204;

    public static int Generic_Time_YearSingular=0x7f120205;

    public static int Generic_Turn_On=0x7f120206;

    public static int Generic_UnavailableFeature=0x7f120207;

    public static int Generic_Undo=0x7f120208;

    public static int Generic_UnknownMediaTypeWasDeleted=0x7f120209;

    public static int Generic_Untitled=0x7f12020a;

    public static int Generic_Use=0x7f12020b;

    public static int Generic_VideoWasRemoved=0x7f12020c;

    public static int Generic_Videos=0x7f12020d;

    public static int Generic_Wifi=0x7f12020e;

    public static int Generic_Yes=0x7f12020f;

    public static int Generic_You=0x7f120210;

    public static int GlobalStatus_TurnOn=0x7f120211;

    public static int IAP_Active=0x7f120212;

    public static int IAP_AddStorageTitle=0x7f120213;

    public static int IAP_Android_InfoRenewAndCancel=0x7f120214;

    public static int IAP_AnnualSubscriptionsTitle=0x7f120215;

    public static int IAP_BuyFailedTitle=0x7f120216;

    public static int IAP_CancelSubscriptionMessage=0x7f120217;

    public static int IAP_CancelSubscriptionTitle=0x7f120218;

    public static int IAP_ChangeStorageTitle=0x7f120219;

    public static int IAP_ChooseAnother=0x7f12021a;

    public static int IAP_ContinueAnyway=0x7f12021b;

    public static int IAP_DayFree=0x7f12021c;

    public static int IAP_DaysFree=0x7f12021d;

    public static int IAP_EmptyPlaceholder=0x7f12021e;

    public static int IAP_ErrorGetAppStoreProducts=0x7f12021f;

    public static int IAP_ErrorGetGrants=0x7f120220;

    public static int IAP_ErrorUploadReceiptFailed=0x7f120221;

    public static int IAP_FreeTrial=0x7f120222;

    public static int IAP_LoadingPlaceholder=0x7f120223;

    public static int IAP_ManageSubscriptionButtonText=0x7f120224;

    public static int IAP_ManageSubscriptionsButtonTitle=0x7f120225;

    public static int IAP_MonthFree=0x7f120226;

    public static int IAP_MonthlySubscriptionsTitle=0x7f120227;

    public static int IAP_MonthsFree=0x7f120228;

    public static int IAP_PricePerMonth=0x7f120229;

    public static int IAP_PricePerYear=0x7f12022a;

    public static int IAP_SelectedSubTooSmall=0x7f12022b;

    public static int IAP_SelectedSubWillBecomeTooSmall=0x7f12022c;

    public static int IAP_SpaceUsed=0x7f12022d;

    public static int IAP_SpaceUsedAccurate=0x7f12022e;

    public static int IAP_StillCuriousHeading=0x7f12022f;

    public static int IAP_StorageUnlimited=0x7f120230;

    public static int IAP_SubscriptionInfoHeader=0x7f120231;

    public static int IAP_SubscriptionInfoText1=0x7f120232;

    public static int IAP_SubscriptionInfoText2=0x7f120233;

    public static int IAP_SubscriptionInfoTitle1=0x7f120234;

    public static int IAP_SubscriptionInfoTitle2=0x7f120235;

    public static int IAP_SubscriptionOwnedByOtherUserText=0x7f120236;

    public static int IAP_SubscriptionPageWaitText=0x7f120237;

    public static int IAP_Subscriptions=0x7f120238;

    public static int IAP_TosAcceptTextWithLink=0x7f120239;

    public static int IAP_UnlimitedStorageHeading=0x7f12023a;

    public static int IAP_UpgradeSubscriptionMessage=0x7f12023b;

    public static int IAP_UpgradeSubscriptionTitle=0x7f12023c;

    public static int IAP_WeekFree=0x7f12023d;

    public static int IAP_WeeksFree=0x7f12023e;

    public static int IAP_YearFree=0x7f12023f;

    public static int IAP_YearsFree=0x7f120240;

    public static int IAP_YourStorageTitle=0x7f120241;

    public static int Instants_Pinch_Subtitle=0x7f120242;

    public static int Instants_Pinch_Title=0x7f120243;

    public static int Instants_Tap_Left_Subtitle=0x7f120244;

    public static int Instants_Tap_Left_Title=0x7f120245;

    public static int Instants_Tap_Middle_Subtitle=0x7f120246;

    public static int Instants_Tap_Middle_Title=0x7f120247;

    public static int Instants_Tap_Right_Subtitle=0x7f120248;

    public static int Instants_Tap_Right_Title=0x7f120249;

    public static int Instants_Tutorial_Show=0x7f12024a;

    public static int Instants_Tutorial_Subtitle=0x7f12024b;

    public static int Instants_Tutorial_Title=0x7f12024c;

    public static int IosNotification_Backgrounded_Body=0x7f12024d;

    public static int IosNotification_Backgrounded_Title=0x7f12024e;

    public static int IosNotification_ForceQuit_Body=0x7f12024f;

    public static int IosNotification_ForceQuit_Title=0x7f120250;

    public static int IosNotification_LocationBasedUpload_Body=0x7f120251;

    public static int IosNotification_LocationBasedUpload_Title=0x7f120252;

    public static int LearnMoreRevisionsEnabled_Android=0x7f120253;

    public static int LearnMoreRevisionsEnabled_Ios=0x7f120254;

    public static int LocationAccess_Button=0x7f120255;

    public static int LocationAccess_Heading=0x7f120256;

    public static int LocationAccess_LearnMore=0x7f120257;

    public static int LocationAccess_SupportLine=0x7f120258;

    public static int LocationBasedUploadInfo_ActionHintIPad=0x7f120259;

    public static int LocationBasedUploadInfo_ActionHintPhone=0x7f12025a;

    public static int LocationBasedUploadInfo_ActionHintTablet=0x7f12025b;

    public static int LocationBasedUploadInfo_Bad_Text=0x7f12025c;

    public static int LocationBasedUploadInfo_Bad_Title=0x7f12025d;

    public static int LocationBasedUploadInfo_Text=0x7f12025e;

    public static int LocationBasedUploadInfo_Title=0x7f12025f;

    public static int LogOut_Confirm_Header=0x7f120260;

    public static int LogOut_Confirm_Text=0x7f120261;

    public static int LogOut_Title=0x7f120262;

    public static int Login_Failed_Message=0x7f120263;

    public static int Login_Failed_Title=0x7f120264;

    public static int Main_Albums=0x7f120265;

    public static int Main_Me=0x7f120266;

    public static int Main_Photos=0x7f120267;

    public static int Main_Updates=0x7f120268;

    public static int Main_Welcome=0x7f120269;

    public static int Me_Camera_Retake=0x7f12026a;

    public static int Me_Header_Add_Selfie=0x7f12026b;

    public static int Me_Header_AlbumCount=0x7f12026c;

    public static int Me_Header_AlbumCount_Single=0x7f12026d;

    public static int Me_Header_CaptureBetaUser=0x7f12026e;

    public static int Me_Header_PhotoCount=0x7f12026f;

    public static int Me_Header_PhotoCount_Single=0x7f120270;

    public static int Me_Heading_Updates=0x7f120271;

    public static int Me_No_Updates=0x7f120272;

    public static int Me_Tooltip_Memories_Description=0x7f120273;

    public static int Me_Tooltip_Memories_Header=0x7f120274;

    public static int Notification_BackgroundBackupDescription=0x7f120275;

    public static int Notification_BackgroundBackupHeader=0x7f120276;

    public static int Notification_ChannelGroupName_Albums=0x7f120277;

    public static int Notification_ChannelGroupName_Photos=0x7f120278;

    public static int Notification_ChannelName_Account=0x7f120279;

    public static int Notification_ChannelName_Comments=0x7f12027a;

    public static int Notification_ChannelName_FreeUpSpace=0x7f12027b;

    public static int Notification_ChannelName_General=0x7f12027c;

    public static int Notification_ChannelName_PhotoDownloads=0x7f12027d;

    public static int Notification_ChannelName_PhotoUploads=0x7f12027e;

    public static int Notification_ChannelName_PhotosAdded=0x7f12027f;

    public static int Notification_ChannelName_Promotional=0x7f120280;

    public static int Notification_ChannelName_Service=0x7f120281;

    public static int Notification_ChannelName_Subscribers=0x7f120282;

    public static int Notification_RemainingUploadsDescription=0x7f120283;

    public static int Notification_RemainingUploadsHeader=0x7f120284;

    public static int Onboarding_Page=0x7f120285;

    public static int Onboarding_Page_Heading=0x7f120286;

    public static int Onboarding_Page_SupportLine=0x7f120287;

    public static int Onboarding_TapToContinue=0x7f120288;

    public static int Onboarding_TosAcceptTextWithLinkBrief=0x7f120289;

    public static int Permission_AccessMediaLocation_Description=0x7f12028a;

    public static int Permission_AccessMediaLocation_Header=0x7f12028b;

    public static int Permission_CameraUsageDescription=0x7f12028c;

    public static int Permission_FileAccessTemporaryDenied_Text=0x7f12028d;

    public static int Permission_FileAccess_Header=0x7f12028e;

    public static int Permission_FileAccess_OpenSettingsButtonText=0x7f12028f;

    public static int Permission_FileAccess_Text=0x7f120290;

    public static int Permission_FileAccess_Text_Ios14=0x7f120291;

    public static int Permission_LocalNetworkUsageDescription=0x7f120292;

    public static int Permission_LocationAlwaysAndWhenInUseUsageDescription=0x7f120293;

    public static int Permission_LocationWhenInUseUsageDescription=0x7f120294;

    public static int Permission_MicrophoneUsageDescription=0x7f120295;

    public static int Permission_PhotoLibraryUsageDescription=0x7f120296;

    public static int PhotosPermissionsInfo_Explanation=0x7f120297;

    public static int PhotosPermissionsInfo_Explanation_iOS13=0x7f120298;

    public static int PhotosPermissionsInfo_GiveAccess_Action_Android=0x7f120299;

    public static int PhotosPermissionsInfo_GiveAccess_Action_iOS=0x7f12029a;

    public static int PhotosPermissionsInfo_GiveAccess_Action_iOS13=0x7f12029b;

    public static int PhotosPermissionsInfo_ProceedWithLimitedAccess_Action_iOS=0x7f12029c;

    public static int PhotosPermissionsInfo_ProceedWithNoAccess_Action_iOS=0x7f12029d;

    public static int Photos_AddPhotosFailed=0x7f12029e;

    public static int Photos_AddToAlbum=0x7f12029f;

    public static int Photos_AddedPhotosMessage=0x7f1202a0;

    public static int Photos_AddedSinglePhotoMessage=0x7f1202a1;

    public static int Photos_Delete_Selection=0x7f1202a2;

    public static int Photos_DownloadError_NoNetworkMessage=0x7f1202a3;

    public static int Photos_DownloadError_NotEnoughSpaceHeaderIPad=0x7f1202a4;

    public static int Photos_DownloadError_NotEnoughSpaceHeaderPhone=0x7f1202a5;

    public static int Photos_DownloadError_NotEnoughSpaceHeaderTablet=0x7f1202a6;

    public static int Photos_DownloadError_NotEnoughSpaceMessageIPad=0x7f1202a7;

    public static int Photos_DownloadError_NotEnoughSpaceMessagePhone=0x7f1202a8;

    public static int Photos_DownloadError_NotEnoughSpaceMessageTablet=0x7f1202a9;

    public static int Photos_EmptyFavoritesFilterMessage=0x7f1202aa;

    public static int Photos_EmptyFilterMessage=0x7f1202ab;

    public static int Photos_EmptyMessage=0x7f1202ac;

    public static int Photos_Filter_All=0x7f1202ad;

    public static int Photos_Filter_Favorites=0x7f1202ae;

    public static int Photos_Filter_Header=0x7f1202af;

    public static int Photos_Filter_Photos=0x7f1202b0;

    public static int Photos_Filter_Recent_30days=0x7f1202b1;

    public static int Photos_Filter_Recent_7days=0x7f1202b2;

    public static int Photos_Filter_Recent_Today=0x7f1202b3;

    public static int Photos_Filter_Recents=0x7f1202b4;

    public static int Photos_Filter_Screenshots=0x7f1202b5;

    public static int Photos_Filter_Videos=0x7f1202b6;

    public static int Photos_Header_AndMore=0x7f1202b7;

    public static int Photos_Layout=0x7f1202b8;

    public static int Photos_Layout_Day=0x7f1202b9;

    public static int Photos_Layout_Month=0x7f1202ba;

    public static int Photos_NotYetDownsynced=0x7f1202bb;

    public static int Photos_ReadOnlyUser_Description=0x7f1202bc;

    public static int Photos_ReadOnlyUser_Heading=0x7f1202bd;

    public static int Photos_ReadOnlyUser_SeeSubscriptions=0x7f1202be;

    public static int Photos_Search_Objection=0x7f1202bf;

    public static int Photos_SelectPhotos=0x7f1202c0;

    public static int Photos_Tooltip_Search_Description=0x7f1202c1;

    public static int Photos_Tooltip_Search_Header=0x7f1202c2;

    public static int Photos_UnsyncedDialogDescription=0x7f1202c3;

    public static int Photos_UnsyncedDialogTitle=0x7f1202c4;

    public static int PostLoginTutorial_Message_DeletingPhoto=0x7f1202c5;

    public static int PostLoginTutorial_Message_FasterBackup=0x7f1202c6;

    public static int PostLoginTutorial_Message_FullResolution=0x7f1202c7;

    public static int PostLoginTutorial_Title_DeletingPhoto=0x7f1202c8;

    public static int PostLoginTutorial_Title_FullResolution=0x7f1202c9;

    public static int PostLoginTutorial_Title_Tip=0x7f1202ca;

    public static int PostLogin_AllowAccess_Button=0x7f1202cb;

    public static int PostLogin_AllowAccess_Heading=0x7f1202cc;

    public static int PostLogin_AllowAccess_SupportLine=0x7f1202cd;

    public static int PostLogin_Back=0x7f1202ce;

    public static int PostLogin_BackupPhotosAndVideos=0x7f1202cf;

    public static int PostLogin_ChooseSubscription_CantFetchData=0x7f1202d0;

    public static int PostLogin_ChooseSubscription_FetchingData=0x7f1202d1;

    public static int PostLogin_ChooseSubscription_Heading=0x7f1202d2;

    public static int PostLogin_ChooseSubscription_Help=0x7f1202d3;

    public static int PostLogin_ChooseSubscription_HelpMeChoose=0x7f1202d4;

    public static int PostLogin_ChooseSubscription_Month=0x7f1202d5;

    public static int PostLogin_ChooseSubscription_Monthly=0x7f1202d6;

    public static int PostLogin_ChooseSubscription_MonthlyPlans=0x7f1202d7;

    public static int PostLogin_ChooseSubscription_NoTrialDescription=0x7f1202d8;

    public static int PostLogin_ChooseSubscription_ProceedToPay=0x7f1202d9;

    public static int PostLogin_ChooseSubscription_StartTrial=0x7f1202da;

    public static int PostLogin_ChooseSubscription_WithTrialDescription=0x7f1202db;

    public static int PostLogin_ChooseSubscription_Year=0x7f1202dc;
  }
}
