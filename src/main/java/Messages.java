import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages extends ResourceBundle {

	// TABLE DECLARATION
	private static final Object table[];

	// TABLE INITIALIZATION
	static {
		table = new Object[5266];

		table[0] = "";
		table[1] = "Project-Id-Version: roasting-intelligence\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2026-03-30 10:00\nLast-Translator: \nLanguage-Team: English\nLanguage: en_US\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Crowdin-Project: roasting-intelligence\nX-Crowdin-Project-ID: <CROWDIN_PROJECT_ID>\nX-Crowdin-Language: en\nX-Crowdin-File: /master/po/roastingintelligence.pot\nX-Crowdin-File-ID: 2475\n";

	table[8] = "Customize roast labels";
	table[9] = "Customize roast labels";

	table[10] = "Information";
	table[11] = "Information";

	table[12] = "Actions, usage and keyboard shortcuts";
	table[13] = "Actions, usage and keyboard shortcuts";

	table[18] = "Roast notes";
	table[19] = "Roast notes";

	table[20] = "Setting up the next roast (and its reference)";
	table[21] = "Setting up the next roast (and its reference)";

	table[28] = "Alerts";
	table[29] = "Alerts";

	table[34] = "Charge";
	table[35] = "Charge";

	table[38] = "Error updating roast \"{0}\"";
	table[39] = "Error updating roast \"{0}\"";

	table[40] = "This roast did not miss any goals.";
	table[41] = "This roast did not miss any goals.";

	table[42] = "Top";
	table[43] = "Top";

	table[46] = "RI always aims to keep its users informed about what is going on. And while most events are relevant, many should be communicated to users without the need for them to react.\n\nThat is why in RI 5 we implemented \"In-app notifications\": key event information without disruption.";
	table[47] = "RI always aims to keep its users informed about what is going on. And while most events are relevant, many should be communicated to users without the need for them to react.\n\nThat is why in RI 5 we implemented \"In-app notifications\": key event information without disruption.";

	table[50] = "Start time";
	table[51] = "Start time";

	table[52] = "Toggle assistant";
	table[53] = "Toggle assistant";

	table[56] = "Phidgets Isolated Thermocouple Sensor (TMP1100)";
	table[57] = "Phidgets Isolated Thermocouple Sensor (TMP1100)";

	table[58] = "Slave Id bean temp.";
	table[59] = "Slave Id bean temp.";

	table[78] = "Error setting up measurement source";
	table[79] = "Error setting up measurement source";

	table[88] = "Machine connection lost";
	table[89] = "Machine connection lost";

	table[94] = "Show gas curve as comments when there are no more than {0}";
	table[95] = "Show gas curve as comments when there are no more than {0}";

	table[102] = "Some slider controls below cannot be set up because there are no defined connectors matching their units (under \u201cConfiguration\u201d).";
	table[103] = "Some slider controls below cannot be set up because there are no defined connectors matching their units (under \u201cConfiguration\u201d).";

	table[110] = "Increase your efficiency by learning new shortcuts:";
	table[111] = "Increase your efficiency by learning new shortcuts:";

	table[114] = "X-axis";
	table[115] = "X-axis";

	table[120] = "Close";
	table[121] = "Close";

	table[122] = "Dutch Master Roaster PLC";
	table[123] = "Dutch Master Roaster PLC";

	table[128] = "Download sync failed";
	table[129] = "Download sync failed";

	table[130] = "Warning";
	table[131] = "Warning";

	table[136] = "Profile and roast";
	table[137] = "Profile and roast";

	table[138] = "Mill City (all versions - Phidgets and PIDs/PLC)";
	table[139] = "Mill City (all versions - Phidgets and PIDs/PLC)";

	table[142] = "Minimum airflow";
	table[143] = "Minimum airflow";

	table[150] = "Do you really want to close the application?";
	table[151] = "Do you really want to close the application?";

	table[152] = "There is no matching blend profile for the selected roasts.";
	table[153] = "There is no matching blend profile for the selected roasts.";

	table[156] = "Comment";
	table[157] = "Comment";

	table[158] = "The System sidebar";
	table[159] = "The System sidebar";

	table[162] = "Fetching and verifying data from server\u2026";
	table[163] = "Fetching and verifying data from server\u2026";

	table[170] = "Chart and comments";
	table[171] = "Chart and comments";

	table[180] = "Create your own alerts and get informed when desired conditions are met, through visual chart highlights, chosen sounds, and even in-app notifications.";
	table[181] = "Create your own alerts and get informed when desired conditions are met, through visual chart highlights, chosen sounds, and even in-app notifications.";

	table[186] = "Rate of Rise";
	table[187] = "Rate of Rise";

	table[188] = "Weight";
	table[189] = "Weight";

	table[190] = "Are you experiencing any issues? Submit a ticket to our team. We\u2019ll answer as soon as possible.";
	table[191] = "Are you experiencing any issues? Submit a ticket to our team. We\u2019ll answer as soon as possible.";

	table[192] = "All";
	table[193] = "All";

	table[196] = "Integer (16-bit)";
	table[197] = "Integer (16-bit)";

	table[200] = "Your session has expired or is invalid!\nPlease log in again to restore connectivity.";
	table[201] = "Your session has expired or is invalid!\nPlease log in again to restore connectivity.";

	table[204] = "Group, profile and roast";
	table[205] = "Group, profile and roast";

	table[216] = "Slider controls";
	table[217] = "Slider controls";

	table[220] = "Adjust your interface using RI's dividers";
	table[221] = "Adjust your interface using RI's dividers";

	table[224] = "End time";
	table[225] = "End time";

	table[230] = "Reset timer";
	table[231] = "Reset timer";

	table[234] = "Drum temp.";
	table[235] = "Drum temp.";

	table[236] = "Select a blend profile that matches your roast selection and how much of each roast to blend, or the total blend weight. A blend profile and at least 2 roasts weight are required.";
	table[237] = "Select a blend profile that matches your roast selection and how much of each roast to blend, or the total blend weight. A blend profile and at least 2 roasts weight are required.";

	table[248] = "Time expression";
	table[249] = "Time expression";

	table[250] = "Daily";
	table[251] = "Daily";

	table[258] = "Width";
	table[259] = "Width";

	table[266] = "Keyboard shortcuts";
	table[267] = "Keyboard shortcuts";

	table[270] = "Mark as reference";
	table[271] = "Mark as reference";

	table[280] = "Phidgets Thermocouple Sensor (1048)";
	table[281] = "Phidgets Thermocouple Sensor (1048)";

	table[284] = "Creation of blend with profile \u201c{0}\u201d cancelled: ";
	table[285] = "Creation of blend with profile \u201c{0}\u201d cancelled: ";

	table[292] = "Phidgets/Delta controls (USB port on the back)";
	table[293] = "Phidgets/Delta controls (USB port on the back)";

	table[294] = "The following machine was deleted from the web platform: {0}";
	table[295] = "The following machine was deleted from the web platform: {0}";

	table[298] = "Switch control setup";
	table[299] = "Switch control setup";

	table[300] = "Port";
	table[301] = "Port";

	table[302] = "Bean temp.";
	table[303] = "Bean temp.";

	table[304] = "Cogen PLC (V1)";
	table[305] = "Cogen PLC (V1)";

	table[318] = "Time";
	table[319] = "Time";

	table[330] = "Transducer 7 wc (IR series on natural gas)";
	table[331] = "Transducer 7 wc (IR series on natural gas)";

	table[334] = "Every {0} roasted";
	table[335] = "Every {0} roasted";

	table[338] = "Removing connector";
	table[339] = "Removing connector";

	table[358] = "Appears ~3 minutes before first crack.";
	table[359] = "Appears ~3 minutes before first crack.";

	table[366] = "Cogen PLC (V2)";
	table[367] = "Cogen PLC (V2)";

	table[368] = "Edit an entry";
	table[369] = "Edit an entry";

	table[370] = "Detailed (up to 12 slots)";
	table[371] = "Detailed (up to 12 slots)";

	table[372] = "Smart roast completed";
	table[373] = "Smart roast completed";

	table[376] = "Web service URL";
	table[377] = "Web service URL";

	table[392] = "Print blend label";
	table[393] = "Print blend label";

	table[402] = "Development time";
	table[403] = "Development time";

	table[412] = "Start weight";
	table[413] = "Start weight";

	table[416] = "Support";
	table[417] = "Support";

	table[424] = "Hints";
	table[425] = "Hints";

	table[426] = "Smart replay";
	table[427] = "Smart replay";

	table[428] = "Maximum airflow";
	table[429] = "Maximum airflow";

	table[438] = "Roast value 1";
	table[439] = "Roast value 1";

	table[440] = "Roast value 2";
	table[441] = "Roast value 2";

	table[444] = "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
	table[445] = "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";

	table[446] = "Chart";
	table[447] = "Chart";

	table[450] = "A known feature is now more robust: Replay Sliders";
	table[451] = "A known feature is now more robust: Replay Sliders";

	table[452] = "Channel";
	table[453] = "Channel";

	table[456] = "goal";
	table[457] = new String[] { "goal","goals" };

	table[464] = "Parameters";
	table[465] = "Parameters";

	table[474] = "Force start";
	table[475] = "Force start";

	table[476] = "Sampling interval (seconds)";
	table[477] = "Sampling interval (seconds)";

	table[478] = "Roast";
	table[479] = "Roast";

	table[480] = "User interface improvements";
	table[481] = "User interface improvements";

	table[484] = "Subject";
	table[485] = "Subject";

	table[488] = "No comments to display";
	table[489] = "No comments to display";

	table[490] = "Available connectors";
	table[491] = "Available connectors";

	table[492] = "Discard";
	table[493] = "Discard";

	table[498] = "Triggered when increasing";
	table[499] = "Triggered when increasing";

	table[502] = "IMF PLC";
	table[503] = "IMF PLC";

	table[506] = "Customize";
	table[507] = "Customize";

	table[508] = "User does not have permission to use Roasting Intelligence.";
	table[509] = "User does not have permission to use Roasting Intelligence.";

	table[510] = "An unsynchronized file is still waiting for upload!";
	table[511] = new String[] { "An unsynchronized file is still waiting for upload!","{0} unsynchronized files are still waiting for upload!" };

	table[516] = "To start your roast, please select a profile";
	table[517] = "To start your roast, please select a profile";

	table[524] = "Gas";
	table[525] = "Gas";

	table[528] = "Other temp.";
	table[529] = "Other temp.";

	table[544] = "Reference curve";
	table[545] = "Reference curve";

	table[546] = "No printer found!";
	table[547] = "No printer found!";

	table[550] = "Airflow control";
	table[551] = "Airflow control";

	table[554] = "Test";
	table[555] = "Test";

	table[570] = "Landscape";
	table[571] = "Landscape";

	table[576] = "Name of a sound\u0004Informative 1";
	table[577] = "Informative 1";

	table[578] = "Syncing ...";
	table[579] = "Syncing ...";

	table[582] = "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
	table[583] = "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";

	table[588] = "Authorization failed! Please try to login again.";
	table[589] = "Authorization failed! Please try to login again.";

	table[592] = "Data bits";
	table[593] = "Data bits";

	table[594] = "Other goals";
	table[595] = "Other goals";

	table[610] = "Decrease gas control by 1%";
	table[611] = "Decrease gas control by 1%";

	table[616] = "Once batches are roasted, edit their information, print their roast labels, mark them as reference and more.";
	table[617] = "Once batches are roasted, edit their information, print their roast labels, mark them as reference and more.";

	table[618] = "Customize your Slider controls layout";
	table[619] = "Customize your Slider controls layout";

	table[624] = "Show control buttons";
	table[625] = "Show control buttons";

	table[630] = "Instructions for blending post-roast manually";
	table[631] = "Instructions for blending post-roast manually";

	table[634] = "Finish roasting";
	table[635] = "Finish roasting";

	table[636] = "Get informed about new software updates and notifications from the Pelviria team.";
	table[637] = "Get informed about new software updates and notifications from the Pelviria team.";

	table[654] = "Toggle full-screen mode";
	table[655] = "Toggle full-screen mode";

	table[658] = "Small";
	table[659] = "Small";

	table[662] = "Fan speed";
	table[663] = "Fan speed";

	table[664] = "Authentication failed!";
	table[665] = "Authentication failed!";

	table[666] = "Slider controls: More flexibility & precision";
	table[667] = "Slider controls: More flexibility & precision";

	table[668] = "Start and end of a roast";
	table[669] = "Start and end of a roast";

	table[674] = "Pressure at 100% [Pa]";
	table[675] = "Pressure at 100% [Pa]";

	table[678] = "Enable";
	table[679] = "Enable";

	table[682] = "Recommended";
	table[683] = "Recommended";

	table[684] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";
	table[685] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";

	table[692] = "Unexpected error occurred! Contact support for help.";
	table[693] = "Unexpected error occurred! Contact support for help.";

	table[694] = "Enable self-turn-off timer once activated";
	table[695] = "Enable self-turn-off timer once activated";

	table[698] = "New version downloaded";
	table[699] = "New version downloaded";

	table[706] = "Value must not be blank and must be between {0} and {1} characters long";
	table[707] = "Value must not be blank and must be between {0} and {1} characters long";

	table[714] = "Click anywhere on the chart to add a comment";
	table[715] = "Click anywhere on the chart to add a comment";

	table[724] = "Carmomaq PLC (over Network)";
	table[725] = "Carmomaq PLC (over Network)";

	table[732] = "Unknown host!";
	table[733] = "Unknown host!";

	table[734] = "Show created blends";
	table[735] = "Show created blends";

	table[736] = "Comment at:";
	table[737] = "Comment at:";

	table[740] = "Manually blend selected roasts";
	table[741] = "Manually blend selected roasts";

	table[742] = "Clear";
	table[743] = "Clear";

	table[758] = "Enhanced feature: Customizable alerts";
	table[759] = "Enhanced feature: Customizable alerts";

	table[760] = "Name of a sound\u0004Warning 1";
	table[761] = "Warning 1";

	table[762] = "The blend \u201c{0}\u201d was created and uploaded to our servers";
	table[763] = "The blend \u201c{0}\u201d was created and uploaded to our servers";

	table[764] = "Name of a sound\u0004Warning 3";
	table[765] = "Warning 3";

	table[766] = "Name of a sound\u0004Warning 4";
	table[767] = "Warning 4";

	table[768] = "Name of a sound\u0004Warning 5";
	table[769] = "Warning 5";

	table[770] = "Switch controls: more remote control from RI";
	table[771] = "Switch controls: more remote control from RI";

	table[776] = "Weight loss";
	table[777] = "Weight loss";

	table[778] = "Today's production";
	table[779] = "Today's production";

	table[790] = "Machine deleted";
	table[791] = "Machine deleted";

	table[792] = "Results";
	table[793] = "Results";

	table[796] = "Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?";
	table[797] = "Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?";

	table[804] = "Maximum drum speed";
	table[805] = "Maximum drum speed";

	table[808] = "Rate of Rise (RoR) settings";
	table[809] = "Rate of Rise (RoR) settings";

	table[810] = "Temperature-based auto-start and end of roast";
	table[811] = "Temperature-based auto-start and end of roast";

	table[812] = "Sound alert";
	table[813] = "Sound alert";

	table[814] = "While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n\nIn RI5, when using pre-blend profiles, the \u201cNext roast\u201d values will be pre-filled but users will be able to adjust them if necessary.";
	table[815] = "While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n\nIn RI5, when using pre-blend profiles, the \u201cNext roast\u201d values will be pre-filled but users will be able to adjust them if necessary.";

	table[826] = "Permission denied. Contact your group administrator and verify that you have access to the group.";
	table[827] = "Permission denied. Contact your group administrator and verify that you have access to the group.";

	table[830] = "Instructions for blending using a profile";
	table[831] = "Instructions for blending using a profile";

	table[834] = "Select measurements";
	table[835] = "Select measurements";

	table[844] = "Upload sync successful";
	table[845] = "Upload sync successful";

	table[846] = "Notification {0,number,#0} of {1,number,#0}";
	table[847] = "Notification {0,number,#0} of {1,number,#0}";

	table[848] = "Waiting for login at {0} ...";
	table[849] = "Waiting for login at {0} ...";

	table[850] = "Connecting to {0} ...";
	table[851] = "Connecting to {0} ...";

	table[852] = "Before";
	table[853] = "Before";

	table[854] = "Add color change comment";
	table[855] = "Add color change comment";

	table[856] = "Select machine";
	table[857] = "Select machine";

	table[858] = "{0,time,mm:ss} Time";
	table[859] = "{0,time,mm:ss} Time";

	table[862] = "No alerts to display";
	table[863] = "No alerts to display";

	table[866] = "Clean";
	table[867] = "Clean";

	table[868] = "Charts";
	table[869] = "Charts";

	table[872] = "Mark on reference's temp.";
	table[873] = "Mark on reference's temp.";

	table[874] = "Post-roast blend profile";
	table[875] = "Post-roast blend profile";

	table[876] = "Keep track of the system status and troubleshoot if you experience issues.";
	table[877] = "Keep track of the system status and troubleshoot if you experience issues.";

	table[882] = "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";
	table[883] = "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";

	table[884] = "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";
	table[885] = "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";

	table[890] = "SYNCED";
	table[891] = "SYNCED";

	table[892] = "Attach sidebar";
	table[893] = "Attach sidebar";

	table[894] = "Abort roasting and discard the current roast";
	table[895] = "Abort roasting and discard the current roast";

	table[900] = "Slider controls have greatly improved roasters' workflow, and we're making them even better!\n\nNow, you can enter values directly, customize +/- button placement, and even detach sliders for multi-screen setups. More control, your way!";
	table[901] = "Slider controls have greatly improved roasters' workflow, and we're making them even better!\n\nNow, you can enter values directly, customize +/- button placement, and even detach sliders for multi-screen setups. More control, your way!";

	table[904] = "Roast playerbar";
	table[905] = "Roast playerbar";

	table[906] = "Alert for";
	table[907] = "Alert for";

	table[908] = "Error setting up measurement source: {0}";
	table[909] = "Error setting up measurement source: {0}";

	table[912] = "Once you\u2019ve finished roasting multiple batches, you can now blend them directly in the software. Create blends manually or by following a post-roast blend profile, and easily visualize how much roasted coffee is available for future blends.";
	table[913] = "Once you\u2019ve finished roasting multiple batches, you can now blend them directly in the software. Create blends manually or by following a post-roast blend profile, and easily visualize how much roasted coffee is available for future blends.";

	table[918] = "Voltage divider (All models since 2018)";
	table[919] = "Voltage divider (All models since 2018)";

	table[924] = "Reset temperatures";
	table[925] = "Reset temperatures";

	table[932] = "IP-CC PLC";
	table[933] = "IP-CC PLC";

	table[934] = "Login using credentials";
	table[935] = "Login using credentials";

	table[938] = "Target (relative)";
	table[939] = "Target (relative)";

	table[948] = "Slave Id inlet temp.";
	table[949] = "Slave Id inlet temp.";

	table[950] = "No sound selected (muted)";
	table[951] = "No sound selected (muted)";

	table[952] = "No profile";
	table[953] = "No profile";

	table[954] = "Find help on how to install the driver here: {0}";
	table[955] = "Find help on how to install the driver here: {0}";

	table[958] = "You can read our manual to learn more about the Rate of Rise:";
	table[959] = "You can read our manual to learn more about the Rate of Rise:";

	table[966] = "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
	table[967] = "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";

	table[968] = "Synchronize local data with the Pelviria web platform";
	table[969] = "Synchronize local data with the Pelviria web platform";

	table[970] = "Waiting for the hopper to be opened!";
	table[971] = "Waiting for the hopper to be opened!";

	table[976] = "Blends download sync failed";
	table[977] = "Blends download sync failed";

	table[978] = "Smooth RoR (live) and temperature (on sync) curves";
	table[979] = "Smooth RoR (live) and temperature (on sync) curves";

	table[984] = "Template";
	table[985] = "Template";

	table[994] = "Temperature unit";
	table[995] = "Temperature unit";

	table[998] = "Maximum value must be a positive value";
	table[999] = "Maximum value must be a positive value";

	table[1000] = "Submit";
	table[1001] = "Submit";

	table[1008] = "Online help";
	table[1009] = "Online help";

	table[1010] = "Log";
	table[1011] = "Log";

	table[1012] = "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";
	table[1013] = "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";

	table[1020] = "Database";
	table[1021] = "Database";

	table[1028] = "Green coffee";
	table[1029] = "Green coffee";

	table[1036] = "Name of a sound\u0004Informative 3";
	table[1037] = "Informative 3";

	table[1038] = "Dev. time ratio";
	table[1039] = "Dev. time ratio";

	table[1040] = "Name of a sound\u0004Informative 4";
	table[1041] = "Informative 4";

	table[1052] = "Dismiss a triggered alert";
	table[1053] = "Dismiss a triggered alert";

	table[1056] = "Batches";
	table[1057] = "Batches";

	table[1058] = "Bean";
	table[1059] = "Bean";

	table[1070] = "Stirrer";
	table[1071] = "Stirrer";

	table[1074] = "Select another machine";
	table[1075] = "Select another machine";

	table[1084] = "Name";
	table[1085] = "Name";

	table[1086] = "Defines the reference size used to proportionally scale every section.";
	table[1087] = "Defines the reference size used to proportionally scale every section.";

	table[1088] = "Water activity";
	table[1089] = "Water activity";

	table[1100] = "Show machine controls";
	table[1101] = "Show machine controls";

	table[1102] = "Select source ...";
	table[1103] = "Select source ...";

	table[1110] = "Reference roast";
	table[1111] = "Reference roast";

	table[1112] = "On the upper section of the main menu (below the Pelviria logo) you\u2019ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\nOn the lower section, you\u2019ll find quick access to preferences or to perform a sync at any time.";
	table[1113] = "On the upper section of the main menu (below the Pelviria logo) you\u2019ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\nOn the lower section, you\u2019ll find quick access to preferences or to perform a sync at any time.";

	table[1116] = "Pre-roasting";
	table[1117] = "Pre-roasting";

	table[1120] = "Probat PLC";
	table[1121] = "Probat PLC";

	table[1124] = "Some sections of the interface can be resized. Drag dividers to resize the interface to your needs. If needed, double-click to reset. Adjust the space for your Next roast section, measurement readout values, and reference box during roasting. Discover the dividers by hovering over them as they change color, making them easy to locate.";
	table[1125] = "Some sections of the interface can be resized. Drag dividers to resize the interface to your needs. If needed, double-click to reset. Adjust the space for your Next roast section, measurement readout values, and reference box during roasting. Discover the dividers by hovering over them as they change color, making them easy to locate.";

	table[1126] = "First crack";
	table[1127] = "First crack";

	table[1134] = "The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar.";
	table[1135] = "The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar.";

	table[1142] = "Base font size";
	table[1143] = "Base font size";

	table[1144] = "Storage format temperatures";
	table[1145] = "Storage format temperatures";

	table[1152] = "User does not belong to any group!";
	table[1153] = "User does not belong to any group!";

	table[1158] = "Between batch time";
	table[1159] = "Between batch time";

	table[1164] = "Sidebar";
	table[1165] = "Sidebar";

	table[1166] = "Your production is up to date";
	table[1167] = "Your production is up to date";

	table[1168] = "Alert feedback";
	table[1169] = "Alert feedback";

	table[1180] = "Minimum value required";
	table[1181] = "Minimum value required";

	table[1184] = "Text comment";
	table[1185] = "Text comment";

	table[1192] = "MCR Series (data port on control panel)";
	table[1193] = "MCR Series (data port on control panel)";

	table[1198] = "Y-axis";
	table[1199] = "Y-axis";

	table[1200] = "Roast technician";
	table[1201] = "Roast technician";

	table[1208] = "Error loading Phidget driver!";
	table[1209] = "Error loading Phidget driver!";

	table[1214] = "Done";
	table[1215] = "Done";

	table[1216] = "Pressure";
	table[1217] = "Pressure";

	table[1220] = "This roast seems to have run past the set time! You may want to stop roasting.";
	table[1221] = "This roast seems to have run past the set time! You may want to stop roasting.";

	table[1222] = "The data from server cannot not be fetched or verified.";
	table[1223] = "The data from server cannot not be fetched or verified.";

	table[1230] = "Detect start when temperature drops by";
	table[1231] = "Detect start when temperature drops by";

	table[1232] = "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n\nCustomize the information to be shown about the reference set for the selected profile.";
	table[1233] = "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n\nCustomize the information to be shown about the reference set for the selected profile.";

	table[1236] = "Logging in ...";
	table[1237] = "Logging in ...";

	table[1238] = "Drag and drop items from the left side onto the template to configure your label for printing. Sections with subdivisions (e.g. B.1, B.2, B.3) will automatically fill in empty space should they contain less than the maximum amount of information. Empty sections will be ignored and not use any space on the label.";
	table[1239] = "Drag and drop items from the left side onto the template to configure your label for printing. Sections with subdivisions (e.g. B.1, B.2, B.3) will automatically fill in empty space should they contain less than the maximum amount of information. Empty sections will be ignored and not use any space on the label.";

	table[1240] = "If you need to continue using the legacy login method, where credentials are entered directly in the application, you can do so only until {0,date,medium}. After that, the browser login method will be the only option available.";
	table[1241] = "If you need to continue using the legacy login method, where credentials are entered directly in the application, you can do so only until {0,date,medium}. After that, the browser login method will be the only option available.";

	table[1246] = "Roast value";
	table[1247] = "Roast value";

	table[1258] = "A roast is in progress! Do you really want to close the application?";
	table[1259] = "A roast is in progress! Do you really want to close the application?";

	table[1270] = "UNSYNCED";
	table[1271] = "UNSYNCED";

	table[1276] = "Diedrich PLC";
	table[1277] = "Diedrich PLC";

	table[1280] = "Dongyi / Yoshan PIDs";
	table[1281] = "Dongyi / Yoshan PIDs";

	table[1284] = "Keyboard\u0004Esc";
	table[1285] = "Esc";

	table[1288] = "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";
	table[1289] = "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";

	table[1290] = "Profile:";
	table[1291] = "Profile:";

	table[1294] = "In progress";
	table[1295] = "In progress";

	table[1300] = "PLC with legacy software version (no floating point support)";
	table[1301] = "PLC with legacy software version (no floating point support)";

	table[1312] = "Add second crack comment";
	table[1313] = "Add second crack comment";

	table[1316] = "Floating-point (32-bit)";
	table[1317] = "Floating-point (32-bit)";

	table[1330] = "Remember: the minimum and maximum values of the RoR will be affected by the \u201cTime expression\u201d setting found under \u201cRate of Rise (RoR)\u201d.";
	table[1331] = "Remember: the minimum and maximum values of the RoR will be affected by the \u201cTime expression\u201d setting found under \u201cRate of Rise (RoR)\u201d.";

	table[1332] = "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
	table[1333] = "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";

	table[1334] = "Stop bits";
	table[1335] = "Stop bits";

	table[1336] = "User permissions have been changed";
	table[1337] = "User permissions have been changed";

	table[1340] = "Large";
	table[1341] = "Large";

	table[1344] = "Alerts volume";
	table[1345] = "Alerts volume";

	table[1352] = "Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!";
	table[1353] = "Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!";

	table[1356] = "Export the log files to share with the Pelviria support team";
	table[1357] = "Export the log files to share with the Pelviria support team";

	table[1358] = "Expand batch information";
	table[1359] = "Expand batch information";

	table[1360] = "Increase/decrease gas control (during roasting)";
	table[1361] = "Increase/decrease gas control (during roasting)";

	table[1366] = "Show alerts log";
	table[1367] = "Show alerts log";

	table[1368] = "Rate of Rise (RoR)";
	table[1369] = "Rate of Rise (RoR)";

	table[1370] = "Capara\u00f3 PLC";
	table[1371] = "Capara\u00f3 PLC";

	table[1374] = "In-app notifications won\u2019t be displayed if the alerts log is open on its sidebar.";
	table[1375] = "In-app notifications won\u2019t be displayed if the alerts log is open on its sidebar.";

	table[1386] = "Generic Modbus over serial port";
	table[1387] = "Generic Modbus over serial port";

	table[1390] = "Error syncing data!";
	table[1391] = "Error syncing data!";

	table[1394] = "Value must be between {0} and {1}";
	table[1395] = "Value must be between {0} and {1}";

	table[1400] = "The new version has been downloaded and it is ready to be installed on the next initialization.";
	table[1401] = "The new version has been downloaded and it is ready to be installed on the next initialization.";

	table[1402] = "Changes to this setting only take effect after restarting the application.";
	table[1403] = "Changes to this setting only take effect after restarting the application.";

	table[1404] = "Profiles";
	table[1405] = "Profiles";

	table[1410] = "Field captions";
	table[1411] = "Field captions";

	table[1412] = "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";
	table[1413] = "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";

	table[1416] = "You are not authorized. Please restart the application and log in again.";
	table[1417] = "You are not authorized. Please restart the application and log in again.";

	table[1428] = "The login to Roasting Intelligence {0} is performed through the browser via the Pelviria web platform.";
	table[1429] = "The login to Roasting Intelligence {0} is performed through the browser via the Pelviria web platform.";

	table[1444] = "Statistics";
	table[1445] = "Statistics";

	table[1446] = "Machine\u0004None";
	table[1447] = "None";

	table[1450] = "Reset between batch timer";
	table[1451] = "Reset between batch timer";

	table[1458] = "Toggle slider controls (left)";
	table[1459] = "Toggle slider controls (left)";

	table[1460] = "At the top of the main menu, you\u2019ll find the <b>Pelviria button</b>. Clicking it gives you access to key system information, including the logged-in  user, last synchronization time, system version, and available updates.";
	table[1461] = "At the top of the main menu, you\u2019ll find the <b>Pelviria button</b>. Clicking it gives you access to key system information, including the logged-in  user, last synchronization time, system version, and available updates.";

	table[1462] = "Restart recording";
	table[1463] = "Restart recording";

	table[1464] = "your operating system";
	table[1465] = "your operating system";

	table[1468] = "Between batch protocols of up to 15 minutes can be recorded.";
	table[1469] = "Between batch protocols of up to 15 minutes can be recorded.";

	table[1472] = "End of profile";
	table[1473] = "End of profile";

	table[1480] = "Hostname/IP address";
	table[1481] = "Hostname/IP address";

	table[1482] = "Name of a sound\u0004Informative 2";
	table[1483] = "Informative 2";

	table[1484] = "Stack temp.";
	table[1485] = "Stack temp.";

	table[1486] = "Upper drum speed limit";
	table[1487] = "Upper drum speed limit";

	table[1488] = "Name of a sound\u0004Informative 5";
	table[1489] = "Informative 5";

	table[1490] = "Name of a sound\u0004Informative 6";
	table[1491] = "Informative 6";

	table[1492] = "Read the article \u201cIsolating probes\u201d.";
	table[1493] = "Read the article \u201cIsolating probes\u201d.";

	table[1502] = "Restart between batch protocol";
	table[1503] = "Restart between batch protocol";

	table[1506] = "Range";
	table[1507] = "Range";

	table[1508] = "End weight is negative!";
	table[1509] = "End weight is negative!";

	table[1510] = "Weekly";
	table[1511] = "Weekly";

	table[1512] = "An instance of this program is already running. Please close that first.";
	table[1513] = "An instance of this program is already running. Please close that first.";

	table[1534] = "Max";
	table[1535] = "Max";

	table[1536] = "Open the application preferences";
	table[1537] = "Open the application preferences";

	table[1550] = "Toggle slider controls layout";
	table[1551] = "Toggle slider controls layout";

	table[1554] = "Roast goals";
	table[1555] = "Roast goals";

	table[1564] = "Alert during";
	table[1565] = "Alert during";

	table[1566] = "There is no data available for this roast at the moment.";
	table[1567] = "There is no data available for this roast at the moment.";

	table[1572] = "Profile without reference";
	table[1573] = "Profile without reference";

	table[1574] = "Download new version";
	table[1575] = "Download new version";

	table[1578] = "Error starting replay for {0}";
	table[1579] = "Error starting replay for {0}";

	table[1580] = "Detecting start ...";
	table[1581] = "Detecting start ...";

	table[1586] = "Productivity and help hints";
	table[1587] = "Productivity and help hints";

	table[1600] = "Parity";
	table[1601] = "Parity";

	table[1606] = "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";
	table[1607] = "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";

	table[1610] = "Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain.";
	table[1611] = "Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain.";

	table[1614] = "Register exhaust temp.";
	table[1615] = "Register exhaust temp.";

	table[1620] = "Total";
	table[1621] = "Total";

	table[1622] = "Keyboard\u0004Ctrl";
	table[1623] = "Ctrl";

	table[1626] = "ZIP files (.zip)";
	table[1627] = "ZIP files (.zip)";

	table[1630] = "Error updating task:";
	table[1631] = "Error updating task:";

	table[1638] = "Minimum value must be lower than maximum value";
	table[1639] = "Minimum value must be lower than maximum value";

	table[1644] = "Flick possibility avoided";
	table[1645] = "Flick possibility avoided";

	table[1646] = "Show blends";
	table[1647] = "Show blends";

	table[1650] = "Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?";
	table[1651] = "Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?";

	table[1656] = "No alerts have been created";
	table[1657] = "No alerts have been created";

	table[1658] = "Machine measurement readouts: a customization boost";
	table[1659] = "Machine measurement readouts: a customization boost";

	table[1660] = "Measurements";
	table[1661] = "Measurements";

	table[1672] = "Slider control setup";
	table[1673] = "Slider control setup";

	table[1684] = "Deviation";
	table[1685] = "Deviation";

	table[1694] = "Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost.";
	table[1695] = "Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost.";

	table[1698] = "Unselect all";
	table[1699] = "Unselect all";

	table[1700] = "Not enough weight available based on blend ratios. Maximum total weight permitted is {0} {1}.";
	table[1701] = "Not enough weight available based on blend ratios. Maximum total weight permitted is {0} {1}.";

	table[1702] = "Available for new blends";
	table[1703] = "Available for new blends";

	table[1714] = "Next roast";
	table[1715] = "Next roast";

	table[1718] = "Enable or disable alerts using the toggle switch, or simply delete them.";
	table[1719] = "Enable or disable alerts using the toggle switch, or simply delete them.";

	table[1720] = "About this feature";
	table[1721] = "About this feature";

	table[1722] = "End temperature";
	table[1723] = "End temperature";

	table[1724] = "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?";
	table[1725] = "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?";

	table[1732] = "Start weight is invalid!";
	table[1733] = "Start weight is invalid!";

	table[1734] = "You have to select a lot for every component!";
	table[1735] = "You have to select a lot for every component!";

	table[1752] = "The measurement readouts are vital to control the conditions of your roast. Enable your measurement readouts, define their size and rearrange them to match your needs in the program's Preferences.";
	table[1753] = "The measurement readouts are vital to control the conditions of your roast. Enable your measurement readouts, define their size and rearrange them to match your needs in the program's Preferences.";

	table[1766] = "Maximum value required";
	table[1767] = "Maximum value required";

	table[1768] = "Noise smoothing";
	table[1769] = "Noise smoothing";

	table[1774] = "Enable replay feature";
	table[1775] = "Enable replay feature";

	table[1776] = "Reset chart axes";
	table[1777] = "Reset chart axes";

	table[1788] = "Interface";
	table[1789] = "Interface";

	table[1800] = "Toper PLC";
	table[1801] = "Toper PLC";

	table[1808] = "Roast volume";
	table[1809] = "Roast volume";

	table[1810] = "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";
	table[1811] = "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";

	table[1822] = "Until now, the Between Batch Protocol recording would start once a batch was roasted. While you could record up to 15 minutes and restart if needed, it was not possible to stop the recording.\n\nWe have now changed that, allowing you (and your computer!) to take production breaks. Plus, we added curve values in real time to between batches as well.";
	table[1823] = "Until now, the Between Batch Protocol recording would start once a batch was roasted. While you could record up to 15 minutes and restart if needed, it was not possible to stop the recording.\n\nWe have now changed that, allowing you (and your computer!) to take production breaks. Plus, we added curve values in real time to between batches as well.";

	table[1830] = "More actions";
	table[1831] = "More actions";

	table[1832] = "Decimal with 1 digit (16-bit)";
	table[1833] = "Decimal with 1 digit (16-bit)";

	table[1834] = "Use the available actions to control the recording of your protocol in preparation for the following roast.";
	table[1835] = "Use the available actions to control the recording of your protocol in preparation for the following roast.";

	table[1846] = "Roast color";
	table[1847] = "Roast color";

	table[1848] = "Prediction:";
	table[1849] = "Prediction:";

	table[1880] = "Blend with profile \u201c{0}\u201d cannot be created: {1}";
	table[1881] = "Blend with profile \u201c{0}\u201d cannot be created: {1}";

	table[1882] = "Post-roast blends directly in RI";
	table[1883] = "Post-roast blends directly in RI";

	table[1884] = "Register gas";
	table[1885] = "Register gas";

	table[1888] = "Increase gas control by 1%";
	table[1889] = "Increase gas control by 1%";

	table[1890] = "Cancel";
	table[1891] = "Cancel";

	table[1892] = "Be notified when production, maintenance, safety, and other tasks are due.";
	table[1893] = "Be notified when production, maintenance, safety, and other tasks are due.";

	table[1914] = "Changes to this setting only take effect after saving.";
	table[1915] = "Changes to this setting only take effect after saving.";

	table[1920] = "Back";
	table[1921] = "Back";

	table[1928] = "Select All";
	table[1929] = "Select All";

	table[1932] = "Select";
	table[1933] = "Select";

	table[1942] = "MISSED";
	table[1943] = "MISSED";

	table[1950] = "Enable the use of alerts to get informed about specific events";
	table[1951] = "Enable the use of alerts to get informed about specific events";

	table[1962] = "Download sync successful";
	table[1963] = "Download sync successful";

	table[1974] = "Abort";
	table[1975] = "Abort";

	table[1976] = "None";
	table[1977] = "None";

	table[1984] = "One-off task";
	table[1985] = "One-off task";

	table[1986] = "Toggle assistant on/off";
	table[1987] = "Toggle assistant on/off";

	table[2004] = "Value must be between {0} and {1} characters long";
	table[2005] = "Value must be between {0} and {1} characters long";

	table[2006] = "We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n\nIf you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";
	table[2007] = "We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n\nIf you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";

	table[2008] = "Reset axes";
	table[2009] = "Reset axes";

	table[2010] = "Min";
	table[2011] = "Min";

	table[2014] = "Gas control";
	table[2015] = "Gas control";

	table[2024] = "Storage format gas";
	table[2025] = "Storage format gas";

	table[2030] = "Dismiss";
	table[2031] = "Dismiss";

	table[2032] = "Marks Color change, First crack and Second crack based on your roasting profile\u2019s bean temperature.";
	table[2033] = "Marks Color change, First crack and Second crack based on your roasting profile\u2019s bean temperature.";

	table[2038] = "Mark on reference's time";
	table[2039] = "Mark on reference's time";

	table[2040] = "{0,number,#0} blends were downloaded from our servers";
	table[2041] = "{0,number,#0} blends were downloaded from our servers";

	table[2046] = "+{0} roast";
	table[2047] = new String[] { "+{0} roast","+{0} roasts" };

	table[2050] = "Stop roasting (twice with stop confirmation enabled)";
	table[2051] = "Stop roasting (twice with stop confirmation enabled)";

	table[2056] = "We\u2019ve added layout options for Slider controls to match your screen size and workflow. Choose between a one-column view or display all sliders at once, so even on smaller devices, you stay comfortable and in control.";
	table[2057] = "We\u2019ve added layout options for Slider controls to match your screen size and workflow. Choose between a one-column view or display all sliders at once, so even on smaller devices, you stay comfortable and in control.";

	table[2060] = "From below";
	table[2061] = "From below";

	table[2064] = "Name of a sound\u0004Warning 6";
	table[2065] = "Warning 6";

	table[2066] = "Select or type to search";
	table[2067] = "Select or type to search";

	table[2068] = "Please select a machine first!";
	table[2069] = "Please select a machine first!";

	table[2070] = "Sivetz PLC";
	table[2071] = "Sivetz PLC";

	table[2072] = "The blend was successfully created";
	table[2073] = "The blend was successfully created";

	table[2080] = "Four-wire mode";
	table[2081] = "Four-wire mode";

	table[2092] = "Mark as Won't do";
	table[2093] = "Mark as Won't do";

	table[2096] = "Print";
	table[2097] = "Print";

	table[2102] = "Adjust the split layout to your needs:\n\n\u2022 With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n\u2022 Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";
	table[2103] = "Adjust the split layout to your needs:\n\n\u2022 With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n\u2022 Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";

	table[2104] = "Burner";
	table[2105] = "Burner";

	table[2106] = "Start";
	table[2107] = "Start";

	table[2110] = "Events and comments";
	table[2111] = "Events and comments";

	table[2118] = "SYNCING";
	table[2119] = "SYNCING";

	table[2120] = "For RoR experts, a \u201craw\u201d setting to work with very sensitive RoR curves.";
	table[2121] = "For RoR experts, a \u201craw\u201d setting to work with very sensitive RoR curves.";

	table[2126] = "Working days";
	table[2127] = "Working days";

	table[2134] = "Loring PLC";
	table[2135] = "Loring PLC";

	table[2138] = "Auto mode";
	table[2139] = "Auto mode";

	table[2144] = "batch";
	table[2145] = new String[] { "batch","batches" };

	table[2150] = "B\u00fchler PLC";
	table[2151] = "B\u00fchler PLC";

	table[2164] = "Drum";
	table[2165] = "Drum";

	table[2170] = "Coffee-Tech PLC";
	table[2171] = "Coffee-Tech PLC";

	table[2176] = "A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";
	table[2177] = "A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";

	table[2180] = "Monthly";
	table[2181] = "Monthly";

	table[2182] = "<b>Note:</b> You can access this window at any time via the \u201cHelp\u201d menu";
	table[2183] = "<b>Note:</b> You can access this window at any time via the \u201cHelp\u201d menu";

	table[2188] = "Comments to show and to be added (by reference and current roast)";
	table[2189] = "Comments to show and to be added (by reference and current roast)";

	table[2192] = "Above";
	table[2193] = "Above";

	table[2196] = "Besca Manual PIDs";
	table[2197] = "Besca Manual PIDs";

	table[2198] = "Presenting the two-columns pre-roast layout";
	table[2199] = "Presenting the two-columns pre-roast layout";

	table[2202] = "The application cannot be synchronized as our servers are unreachable. Check your internet connection or try again later.";
	table[2203] = "The application cannot be synchronized as our servers are unreachable. Check your internet connection or try again later.";

	table[2206] = "Try again";
	table[2207] = "Try again";

	table[2208] = "Ctrl+1";
	table[2209] = "Ctrl+1";

	table[2210] = "Ctrl+2";
	table[2211] = "Ctrl+2";

	table[2212] = "Ctrl+3";
	table[2213] = "Ctrl+3";

	table[2214] = "No writable source found to control!";
	table[2215] = "No writable source found to control!";

	table[2220] = "Ambient temperature: ";
	table[2221] = "Ambient temperature: ";

	table[2222] = "Drum speed unit";
	table[2223] = "Drum speed unit";

	table[2226] = "Phidgets RTD Sensor (1046)";
	table[2227] = "Phidgets RTD Sensor (1046)";

	table[2232] = "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:";
	table[2233] = "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:";

	table[2234] = "A gradually more robust Between Batch Protocol!";
	table[2235] = "A gradually more robust Between Batch Protocol!";

	table[2238] = "Error loading preferences";
	table[2239] = "Error loading preferences";

	table[2246] = "Error saving preferences";
	table[2247] = "Error saving preferences";

	table[2254] = "Invalid value";
	table[2255] = "Invalid value";

	table[2260] = "Roasting";
	table[2261] = "Roasting";

	table[2262] = "System setup";
	table[2263] = "System setup";

	table[2276] = "RCE Automatyka PLC";
	table[2277] = "RCE Automatyka PLC";

	table[2280] = "Creation of blend \u201c{0}\u201d cancelled: ";
	table[2281] = "Creation of blend \u201c{0}\u201d cancelled: ";

	table[2284] = "A corrupted roast file cannot be read!";
	table[2285] = "A corrupted roast file cannot be read!";

	table[2292] = "Roast duration exceeded";
	table[2293] = "Roast duration exceeded";

	table[2294] = "Connector not operational";
	table[2295] = new String[] { "Connector not operational","Connectors not operational" };

	table[2302] = "Date format";
	table[2303] = "Date format";

	table[2306] = "Minimum gas";
	table[2307] = "Minimum gas";

	table[2310] = "Mark with a comment";
	table[2311] = "Mark with a comment";

	table[2318] = "Discover curves' values with your hand's precision";
	table[2319] = "Discover curves' values with your hand's precision";

	table[2320] = "Cooler";
	table[2321] = "Cooler";

	table[2332] = "Smart predictions";
	table[2333] = "Smart predictions";

	table[2336] = "Portrait";
	table[2337] = "Portrait";

	table[2338] = "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";
	table[2339] = "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";

	table[2340] = "Loading machine preferences ...";
	table[2341] = "Loading machine preferences ...";

	table[2342] = "Generic Modbus over Network (UDP)";
	table[2343] = "Generic Modbus over Network (UDP)";

	table[2344] = "Roasting time";
	table[2345] = "Roasting time";

	table[2350] = "1 blend was downloaded from our servers";
	table[2351] = "1 blend was downloaded from our servers";

	table[2352] = "Petroncini PLC";
	table[2353] = "Petroncini PLC";

	table[2354] = "More actions (button)";
	table[2355] = "More actions (button)";

	table[2364] = "Half-yearly";
	table[2365] = "Half-yearly";

	table[2374] = "Never";
	table[2375] = "Never";

	table[2380] = "{0,number,#0} task selected";
	table[2381] = new String[] { "{0,number,#0} task selected","{0,number,#0} tasks selected" };

	table[2390] = "Export log files";
	table[2391] = "Export log files";

	table[2396] = "Fotek controls (Standard control panel)";
	table[2397] = "Fotek controls (Standard control panel)";

	table[2398] = "Cmd+2";
	table[2399] = "Cmd+2";

	table[2400] = "Cmd+3";
	table[2401] = "Cmd+3";

	table[2410] = "Position of - and + slider buttons:";
	table[2411] = "Position of - and + slider buttons:";

	table[2416] = "Restart and install";
	table[2417] = "Restart and install";

	table[2420] = "Error";
	table[2421] = "Error";

	table[2422] = "Missed goals";
	table[2423] = "Missed goals";

	table[2424] = "Goals";
	table[2425] = "Goals";

	table[2430] = "Add comments";
	table[2431] = "Add comments";

	table[2434] = "_Account";
	table[2435] = "_Account";

	table[2446] = "The following errors occurred on application startup:";
	table[2447] = "The following errors occurred on application startup:";

	table[2452] = "Moisture";
	table[2453] = "Moisture";

	table[2460] = "Two-columns pre-roast screen layout";
	table[2461] = "Two-columns pre-roast screen layout";

	table[2462] = "Add first crack comment";
	table[2463] = "Add first crack comment";

	table[2476] = "Primo PID";
	table[2477] = "Primo PID";

	table[2488] = "Toggle slider controls (right)";
	table[2489] = "Toggle slider controls (right)";

	table[2492] = "Last synced: {0}";
	table[2493] = "Last synced: {0}";

	table[2494] = "Release notes";
	table[2495] = "Release notes";

	table[2496] = "Additional roast timers and phases";
	table[2497] = "Additional roast timers and phases";

	table[2498] = "A new powerful AI tool: the Tracking Assistant";
	table[2499] = "A new powerful AI tool: the Tracking Assistant";

	table[2510] = "Fahrenheit";
	table[2511] = "Fahrenheit";

	table[2512] = "Edit";
	table[2513] = "Edit";

	table[2522] = "Charts axes";
	table[2523] = "Charts axes";

	table[2528] = "Printer";
	table[2529] = "Printer";

	table[2534] = "Alert \"{0}\" triggered";
	table[2535] = "Alert \"{0}\" triggered";

	table[2536] = "Comments";
	table[2537] = "Comments";

	table[2538] = "Nordic Coffee PIDs";
	table[2539] = "Nordic Coffee PIDs";

	table[2540] = "Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n\nRI has you covered with another stop towards customization! Detach and reattach sidebars at any time.";
	table[2541] = "Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n\nRI has you covered with another stop towards customization! Detach and reattach sidebars at any time.";

	table[2544] = "Reverse landscape";
	table[2545] = "Reverse landscape";

	table[2546] = "Stop roasting requires a second click for confirmation";
	table[2547] = "Stop roasting requires a second click for confirmation";

	table[2548] = "{0}: Duplicate use of channel {1} of {2}!";
	table[2549] = "{0}: Duplicate use of channel {1} of {2}!";

	table[2552] = "For more information about the flick, follow the manual\u2019s link in Preferences > Smart Predictions.";
	table[2553] = "For more information about the flick, follow the manual\u2019s link in Preferences > Smart Predictions.";

	table[2566] = "Disruption encountered";
	table[2567] = "Disruption encountered";

	table[2576] = "About this sidebar";
	table[2577] = "About this sidebar";

	table[2578] = "Logout";
	table[2579] = "Logout";

	table[2580] = "Detailed, ideal for A5 paper size. Card, for business card size.";
	table[2581] = "Detailed, ideal for A5 paper size. Card, for business card size.";

	table[2584] = "Gas comments";
	table[2585] = "Gas comments";

	table[2586] = "Demo sensor (replaying a curve from a file)";
	table[2587] = "Demo sensor (replaying a curve from a file)";

	table[2588] = "Airflow";
	table[2589] = "Airflow";

	table[2612] = "Print roast label";
	table[2613] = "Print roast label";

	table[2618] = "Roasts";
	table[2619] = "Roasts";

	table[2622] = "Preferences > Chart axes";
	table[2623] = "Preferences > Chart axes";

	table[2642] = "Three-wire mode";
	table[2643] = "Three-wire mode";

	table[2644] = "No QR-Code";
	table[2645] = "No QR-Code";

	table[2646] = "RI {0} available";
	table[2647] = "RI {0} available";

	table[2650] = "Ratio";
	table[2651] = "Ratio";

	table[2654] = "Synchronization issues";
	table[2655] = "Synchronization issues";

	table[2658] = "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n\nThis step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You\u2019ll decide, based on your needs.";
	table[2659] = "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n\nThis step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You\u2019ll decide, based on your needs.";

	table[2664] = "Slave Id exhaust temp.";
	table[2665] = "Slave Id exhaust temp.";

	table[2670] = "Password";
	table[2671] = "Password";

	table[2682] = "The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.";
	table[2683] = "The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.";

	table[2684] = "Baud rate";
	table[2685] = "Baud rate";

	table[2686] = "Density";
	table[2687] = "Density";

	table[2692] = "Open the Pelviria Helpdesk in the browser";
	table[2693] = "Open the Pelviria Helpdesk in the browser";

	table[2694] = "Chart lines";
	table[2695] = "Chart lines";

	table[2704] = "Temperature";
	table[2705] = "Temperature";

	table[2706] = "Flick prediction";
	table[2707] = "Flick prediction";

	table[2722] = "End";
	table[2723] = "End";

	table[2728] = "OVERDUE";
	table[2729] = "OVERDUE";

	table[2730] = "Profile";
	table[2731] = "Profile";

	table[2736] = "blend";
	table[2737] = new String[] { "blend","blends" };

	table[2738] = "Always";
	table[2739] = "Always";

	table[2746] = "Phidgets Differential Air Pressure Sensor [%]";
	table[2747] = "Phidgets Differential Air Pressure Sensor [%]";

	table[2754] = "Joper PLC";
	table[2755] = "Joper PLC";

	table[2758] = "Green lots";
	table[2759] = "Green lots";

	table[2762] = "Add and configure new connectors here. Assign your connectors to measurements under the \u201cMeasurements\u201d tab.";
	table[2763] = "Add and configure new connectors here. Assign your connectors to measurements under the \u201cMeasurements\u201d tab.";

	table[2764] = "Interpolates RoR data during roasting; temperature is interpolated when syncing to reduce steps and noise.";
	table[2765] = "Interpolates RoR data during roasting; temperature is interpolated when syncing to reduce steps and noise.";

	table[2770] = "Gas pressure";
	table[2771] = "Gas pressure";

	table[2776] = "Stop recording";
	table[2777] = "Stop recording";

	table[2796] = "Maximum gas";
	table[2797] = "Maximum gas";

	table[2810] = "Replay on";
	table[2811] = "Replay on";

	table[2818] = "Detect end when temperature drops by";
	table[2819] = "Detect end when temperature drops by";

	table[2824] = "Minimum drum speed";
	table[2825] = "Minimum drum speed";

	table[2826] = "Username and password required!";
	table[2827] = "Username and password required!";

	table[2836] = "Offset";
	table[2837] = "Offset";

	table[2838] = "A flick can be influenced by gas management around the first crack event.";
	table[2839] = "A flick can be influenced by gas management around the first crack event.";

	table[2842] = "Available";
	table[2843] = "Available";

	table[2856] = "Only profiles that match the selected roasts are displayed.";
	table[2857] = "Only profiles that match the selected roasts are displayed.";

	table[2858] = "Default (Current user)";
	table[2859] = "Default (Current user)";

	table[2864] = "Decimal with 2 digits (32-bit)";
	table[2865] = "Decimal with 2 digits (32-bit)";

	table[2866] = "Smart features";
	table[2867] = "Smart features";

	table[2868] = "Since only up to {0} minutes of between batch data can be saved, you can restart the recording from scratch at any time.";
	table[2869] = "Since only up to {0} minutes of between batch data can be saved, you can restart the recording from scratch at any time.";

	table[2870] = "Confirm end of roast";
	table[2871] = "Confirm end of roast";

	table[2886] = "When";
	table[2887] = "When";

	table[2898] = "Unknown host: {0}";
	table[2899] = "Unknown host: {0}";

	table[2902] = "Edit roast";
	table[2903] = "Edit roast";

	table[2904] = "Auto";
	table[2905] = "Auto";

	table[2912] = "Controls";
	table[2913] = "Controls";

	table[2914] = "Blend contributions";
	table[2915] = "Blend contributions";

	table[2918] = "Every roast";
	table[2919] = new String[] { "Every roast","Every {0} roasts" };

	table[2922] = "Timeout waiting for browser login.";
	table[2923] = "Timeout waiting for browser login.";

	table[2926] = "Fatal error";
	table[2927] = "Fatal error";

	table[2932] = "Drum pressure";
	table[2933] = "Drum pressure";

	table[2934] = "Replay off";
	table[2935] = "Replay off";

	table[2936] = "Atilla Gold Plus PLC";
	table[2937] = "Atilla Gold Plus PLC";

	table[2938] = "_Links";
	table[2939] = "_Links";

	table[2942] = "Phidgets only";
	table[2943] = "Phidgets only";

	table[2952] = "ID-Tag";
	table[2953] = "ID-Tag";

	table[2954] = "One more step in customisation: RI Right Sidebar";
	table[2955] = "One more step in customisation: RI Right Sidebar";

	table[2962] = "When displayed, this control will take the place of {0}.";
	table[2963] = "When displayed, this control will take the place of {0}.";

	table[2964] = "Blends";
	table[2965] = "Blends";

	table[2966] = "Detach sidebar";
	table[2967] = "Detach sidebar";

	table[2968] = "Once switch controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping.";
	table[2969] = "Once switch controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping.";

	table[2978] = "Green lots (ID-Tag / Name)";
	table[2979] = "Green lots (ID-Tag / Name)";

	table[2980] = "Probat WebSocket (P III Series)";
	table[2981] = "Probat WebSocket (P III Series)";

	table[2990] = "Description";
	table[2991] = "Description";

	table[2992] = "Some measurements below cannot be set up because there are no defined connectors matching their units (under 'Configuration').";
	table[2993] = "Some measurements below cannot be set up because there are no defined connectors matching their units (under 'Configuration').";

	table[2994] = "Your pre-roast screen is now more efficient: whether you roast using \u201cBetween Batch Protocols\u201d or not, you can now visualize key information on sizable areas on each side of the screen.\n\nAlso, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail.";
	table[2995] = "Your pre-roast screen is now more efficient: whether you roast using \u201cBetween Batch Protocols\u201d or not, you can now visualize key information on sizable areas on each side of the screen.\n\nAlso, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail.";

	table[2996] = "Measurement setup";
	table[2997] = "Measurement setup";

	table[2998] = "Not used";
	table[2999] = "Not used";

	table[3006] = "Vortecs Pro PIDs";
	table[3007] = "Vortecs Pro PIDs";

	table[3008] = "Connector operational";
	table[3009] = new String[] { "Connector operational","Connectors operational" };

	table[3010] = "Once slider controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping. If set to display \u201cas value\u201d they will follow the same order as their corresponding measurements under \u201cMachine > Measurements\u201d, appearing directly below them.";
	table[3011] = "Once slider controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping. If set to display \u201cas value\u201d they will follow the same order as their corresponding measurements under \u201cMachine > Measurements\u201d, appearing directly below them.";

	table[3018] = "Customizing readouts";
	table[3019] = "Customizing readouts";

	table[3026] = "Critical Error";
	table[3027] = "Critical Error";

	table[3044] = "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature.";
	table[3045] = "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature.";

	table[3048] = "Coffeetool PLC";
	table[3049] = "Coffeetool PLC";

	table[3056] = "Currently on {0}";
	table[3057] = "Currently on {0}";

	table[3058] = "Pre-fill";
	table[3059] = "Pre-fill";

	table[3066] = "NO UPDATES FOUND";
	table[3067] = "NO UPDATES FOUND";

	table[3074] = "Error saving alarms";
	table[3075] = "Error saving alarms";

	table[3076] = "Between batch time exceeded";
	table[3077] = "Between batch time exceeded";

	table[3078] = "Tasks";
	table[3079] = "Tasks";

	table[3086] = "Auto-start ready";
	table[3087] = "Auto-start ready";

	table[3088] = "To roast, first select a machine";
	table[3089] = "To roast, first select a machine";

	table[3100] = "Target";
	table[3101] = "Target";

	table[3104] = "No roasts to display";
	table[3105] = "No roasts to display";

	table[3110] = "Diedrich Gas and Airflow (Phidgets)";
	table[3111] = "Diedrich Gas and Airflow (Phidgets)";

	table[3112] = "Start roasting";
	table[3113] = "Start roasting";

	table[3126] = "Triggered when increasing and decreasing";
	table[3127] = "Triggered when increasing and decreasing";

	table[3128] = "Reference chart";
	table[3129] = "Reference chart";

	table[3130] = "Cmd+1";
	table[3131] = "Cmd+1";

	table[3132] = "Number of roasts";
	table[3133] = "Number of roasts";

	table[3138] = "Analysis";
	table[3139] = "Analysis";

	table[3148] = "Coffee-Tech PIDs";
	table[3149] = "Coffee-Tech PIDs";

	table[3152] = "Continue offline";
	table[3153] = "Continue offline";

	table[3154] = "Start roasting (twice to force start)";
	table[3155] = "Start roasting (twice to force start)";

	table[3160] = "The new version needs to be manually downloaded and installed.";
	table[3161] = "The new version needs to be manually downloaded and installed.";

	table[3172] = "Card (up to 5 slots)";
	table[3173] = "Card (up to 5 slots)";

	table[3174] = "Clarity, consistency, and hierarchy are core principles of Roasting Intelligence. We continuously refine interface elements, styles, and colors to improve data readability and support confident, distraction-free decision-making.\n\nThis release includes several UI improvements focused on clarity, structure, and usability.";
	table[3175] = "Clarity, consistency, and hierarchy are core principles of Roasting Intelligence. We continuously refine interface elements, styles, and colors to improve data readability and support confident, distraction-free decision-making.\n\nThis release includes several UI improvements focused on clarity, structure, and usability.";

	table[3182] = "The preferences file could not be read.\nThe default preferences have been restored.";
	table[3183] = "The preferences file could not be read.\nThe default preferences have been restored.";

	table[3184] = "Drying";
	table[3185] = "Drying";

	table[3186] = "Demo curve";
	table[3187] = "Demo curve";

	table[3188] = "Fan speed control";
	table[3189] = "Fan speed control";

	table[3194] = "Afterburner";
	table[3195] = "Afterburner";

	table[3204] = "Measurement readouts";
	table[3205] = "Measurement readouts";

	table[3208] = "Visual alert";
	table[3209] = "Visual alert";

	table[3210] = "Lilla PLC";
	table[3211] = "Lilla PLC";

	table[3218] = "Hostname/IP address override";
	table[3219] = "Hostname/IP address override";

	table[3226] = "Hide past reference curve comments";
	table[3227] = "Hide past reference curve comments";

	table[3230] = "Auto-mark development events (only based on bean temperature available)";
	table[3231] = "Auto-mark development events (only based on bean temperature available)";

	table[3232] = "Find out more in this manual.";
	table[3233] = "Find out more in this manual.";

	table[3238] = "Pressure at 0% [Pa]";
	table[3239] = "Pressure at 0% [Pa]";

	table[3240] = "Abort roasting";
	table[3241] = "Abort roasting";

	table[3242] = "Open";
	table[3243] = "Open";

	table[3244] = "Integer (32-bit)";
	table[3245] = "Integer (32-bit)";

	table[3246] = "Inlet temp.";
	table[3247] = "Inlet temp.";

	table[3248] = "Phidgets Differential Air Pressure Sensor [Pa]";
	table[3249] = "Phidgets Differential Air Pressure Sensor [Pa]";

	table[3258] = "Login with browser";
	table[3259] = "Login with browser";

	table[3262] = "Configuration";
	table[3263] = "Configuration";

	table[3264] = "Roasting Intelligence has been successfully synchronized with our servers.";
	table[3265] = "Roasting Intelligence has been successfully synchronized with our servers.";

	table[3268] = "Type a name for the blend and select how much of each roast (PR) to blend. At least two blend components are required.";
	table[3269] = "Type a name for the blend and select how much of each roast (PR) to blend. At least two blend components are required.";

	table[3270] = "Current at 100% [mA]";
	table[3271] = "Current at 100% [mA]";

	table[3272] = "Blends list updated";
	table[3273] = "Blends list updated";

	table[3278] = "Switch to system print dialogue";
	table[3279] = "Switch to system print dialogue";

	table[3280] = "Please select a machine!";
	table[3281] = "Please select a machine!";

	table[3282] = "Set temperature";
	table[3283] = "Set temperature";

	table[3284] = "Interface Tour";
	table[3285] = "Interface Tour";

	table[3292] = "Window closing";
	table[3293] = "Window closing";

	table[3302] = "Two-wire mode";
	table[3303] = "Two-wire mode";

	table[3330] = "POST-ROAST PROFILE BLEND";
	table[3331] = "POST-ROAST PROFILE BLEND";

	table[3332] = "ACTIVE";
	table[3333] = "ACTIVE";

	table[3356] = "Auto-start not ready";
	table[3357] = "Auto-start not ready";

	table[3360] = "Start of roast";
	table[3361] = "Start of roast";

	table[3374] = "Profile notes";
	table[3375] = "Profile notes";

	table[3376] = "Celsius";
	table[3377] = "Celsius";

	table[3380] = "AUTOMATIC UPDATES DISABLED";
	table[3381] = "AUTOMATIC UPDATES DISABLED";

	table[3386] = "New version available";
	table[3387] = "New version available";

	table[3388] = "Env. temp.";
	table[3389] = "Env. temp.";

	table[3394] = "Remaining";
	table[3395] = "Remaining";

	table[3406] = "Marked as";
	table[3407] = "Marked as";

	table[3412] = "Old alerts - 30 seconds before first crack and end of profile - have been fully enhanced!\n\nNow create as many alerts as you'd like, defining:\n\u2022 What is monitored (bean temperature, time, or profile events).\n\u2022 Target value and direction to be approached from.\n\u2022 Applicable roast phase.\n\u2022 Whether the alert should be visual, audible, or both, as well as the preferred sound and color.";
	table[3413] = "Old alerts - 30 seconds before first crack and end of profile - have been fully enhanced!\n\nNow create as many alerts as you'd like, defining:\n\u2022 What is monitored (bean temperature, time, or profile events).\n\u2022 Target value and direction to be approached from.\n\u2022 Applicable roast phase.\n\u2022 Whether the alert should be visual, audible, or both, as well as the preferred sound and color.";

	table[3416] = "Roast value 1 / 2";
	table[3417] = "Roast value 1 / 2";

	table[3418] = "Alerts sound repetition";
	table[3419] = "Alerts sound repetition";

	table[3426] = "Reset chart axes to the preferences defaults";
	table[3427] = "Reset chart axes to the preferences defaults";

	table[3448] = "Discharge";
	table[3449] = "Discharge";

	table[3452] = "Username";
	table[3453] = "Username";

	table[3456] = "Exhaust";
	table[3457] = "Exhaust";

	table[3458] = "Typhoon PLC";
	table[3459] = "Typhoon PLC";

	table[3462] = "Wrong username and/or password!";
	table[3463] = "Wrong username and/or password!";

	table[3464] = "Bean temperature and RoR prediction curves";
	table[3465] = "Bean temperature and RoR prediction curves";

	table[3470] = "System default";
	table[3471] = "System default";

	table[3472] = "Bending RI to your needs: Detachable Sidebars";
	table[3473] = "Bending RI to your needs: Detachable Sidebars";

	table[3478] = "Add airflow comment";
	table[3479] = "Add airflow comment";

	table[3480] = "Green grading";
	table[3481] = "Green grading";

	table[3496] = "Marked as reference on {0}";
	table[3497] = "Marked as reference on {0}";

	table[3500] = "Latest production cupping";
	table[3501] = "Latest production cupping";

	table[3502] = "Roasted by";
	table[3503] = "Roasted by";

	table[3504] = "Drum speed control";
	table[3505] = "Drum speed control";

	table[3506] = "Print preview";
	table[3507] = "Print preview";

	table[3510] = "The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.";
	table[3511] = "The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.";

	table[3514] = "Coffed Auto PLC";
	table[3515] = "Coffed Auto PLC";

	table[3518] = "Setting a reference curve";
	table[3519] = "Setting a reference curve";

	table[3524] = "Login";
	table[3525] = "Login";

	table[3528] = "At the top";
	table[3529] = "At the top";

	table[3542] = "Stay informed with the new \u201cSystem\u201d sidebar";
	table[3543] = "Stay informed with the new \u201cSystem\u201d sidebar";

	table[3544] = "Reference roast:";
	table[3545] = "Reference roast:";

	table[3556] = "Double-check the information. Blends can only be edited or deleted in the web platform.";
	table[3557] = "Double-check the information. Blends can only be edited or deleted in the web platform.";

	table[3558] = "Flick possibility detected";
	table[3559] = "Flick possibility detected";

	table[3564] = "Demo control (fake control doing nothing)";
	table[3565] = "Demo control (fake control doing nothing)";

	table[3566] = "Besca Auto PLC";
	table[3567] = "Besca Auto PLC";

	table[3572] = "Burner temp.";
	table[3573] = "Burner temp.";

	table[3578] = "Decimal with 3 digits (32-bit)";
	table[3579] = "Decimal with 3 digits (32-bit)";

	table[3586] = "Triggered before and after event";
	table[3587] = "Triggered before and after event";

	table[3596] = "Register burner temp.";
	table[3597] = "Register burner temp.";

	table[3598] = "Hover on comments added below to edit or delete them.";
	table[3599] = "Hover on comments added below to edit or delete them.";

	table[3606] = "We continue adding ways to customise RI to your needs:\n\u2022 Drag to adjust the width of the Right Sidebar.\n\u2022 Drag to resize the division between readouts & the reference box, allowing you to visualize & scroll through all reference comments at once.\n\u2022 Plus, on small screens, enable a condensed readouts layout (Preferences > Interface > Measurement Readouts).";
	table[3607] = "We continue adding ways to customise RI to your needs:\n\u2022 Drag to adjust the width of the Right Sidebar.\n\u2022 Drag to resize the division between readouts & the reference box, allowing you to visualize & scroll through all reference comments at once.\n\u2022 Plus, on small screens, enable a condensed readouts layout (Preferences > Interface > Measurement Readouts).";

	table[3608] = "Finalize and upload the current roast";
	table[3609] = "Finalize and upload the current roast";

	table[3610] = "To do";
	table[3611] = "To do";

	table[3612] = "Reference comments";
	table[3613] = "Reference comments";

	table[3628] = "The user\u2019s permissions to access Roasting Intelligence for the following group and its associated machines were revoked: <b>{0}</b>.";
	table[3629] = "The user\u2019s permissions to access Roasting Intelligence for the following group and its associated machines were revoked: <b>{0}</b>.";

	table[3640] = "Green inventory";
	table[3641] = "Green inventory";

	table[3644] = "Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
	table[3645] = "Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";

	table[3654] = "Drying, Maillard, Development time";
	table[3655] = "Drying, Maillard, Development time";

	table[3668] = "Once measurements are added to the list below, you can enable, configure, and rearrange them in your desired order using drag and drop.";
	table[3669] = "Once measurements are added to the list below, you can enable, configure, and rearrange them in your desired order using drag and drop.";

	table[3686] = "See more keyboard shortcuts";
	table[3687] = "See more keyboard shortcuts";

	table[3692] = "Duration";
	table[3693] = "Duration";

	table[3694] = "Customize comments";
	table[3695] = "Customize comments";

	table[3698] = "Forgot your password?";
	table[3699] = "Forgot your password?";

	table[3708] = "The time expression doesn\u2019t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. E.g. 10 \u00b0C per 5 s or 20\u00b0C per 10 s. Default value: 60 s.";
	table[3709] = "The time expression doesn\u2019t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. E.g. 10 \u00b0C per 5 s or 20\u00b0C per 10 s. Default value: 60 s.";

	table[3712] = "Sensitive";
	table[3713] = "Sensitive";

	table[3714] = "Pelviria Roasting Intelligence";
	table[3715] = "Pelviria Roasting Intelligence";

	table[3724] = "Giesen PLC";
	table[3725] = "Giesen PLC";

	table[3726] = "Lowest temperature";
	table[3727] = "Lowest temperature";

	table[3728] = "Keyboard\u0004Alt";
	table[3729] = "Alt";

	table[3738] = "SELECTED";
	table[3739] = "SELECTED";

	table[3740] = "Bending RI to your needs: Reorder measurements";
	table[3741] = "Bending RI to your needs: Reorder measurements";

	table[3744] = "Print selected blend label";
	table[3745] = "Print selected blend label";

	table[3746] = "What's New?";
	table[3747] = "What's New?";

	table[3758] = "Keyboard\u0004Enter";
	table[3759] = "Enter";

	table[3764] = "Blend with profile";
	table[3765] = "Blend with profile";

	table[3766] = "Value";
	table[3767] = "Value";

	table[3768] = "Open the System sidebar";
	table[3769] = "Open the System sidebar";

	table[3776] = "Dashboard";
	table[3777] = "Dashboard";

	table[3778] = "After the first roast the between batch protocol will be shown here.";
	table[3779] = "After the first roast the between batch protocol will be shown here.";

	table[3780] = "Your current application version ({0}) is lower than the minimum required version ({1})!\nPlease install an update from {2}!";
	table[3781] = "Your current application version ({0}) is lower than the minimum required version ({1})!\nPlease install an update from {2}!";

	table[3784] = "Zoom in/out roast chart";
	table[3785] = "Zoom in/out roast chart";

	table[3788] = "Instructions";
	table[3789] = "Instructions";

	table[3790] = "Access to group denied! Missing or invalid permissions.";
	table[3791] = "Access to group denied! Missing or invalid permissions.";

	table[3792] = "Triggered before event";
	table[3793] = "Triggered before event";

	table[3800] = "Dismiss alerts and close dialogs and popup windows";
	table[3801] = "Dismiss alerts and close dialogs and popup windows";

	table[3802] = "Phidgets Thermocouple Sensor (TMP1101)";
	table[3803] = "Phidgets Thermocouple Sensor (TMP1101)";

	table[3812] = "Phidgets RTD Sensor (TMP1200)";
	table[3813] = "Phidgets RTD Sensor (TMP1200)";

	table[3818] = "+- (Numpad)";
	table[3819] = "+- (Numpad)";

	table[3822] = "Language";
	table[3823] = "Language";

	table[3824] = "Drum speed";
	table[3825] = "Drum speed";

	table[3826] = "Do you want to delete \u201c{0}\u201d?";
	table[3827] = "Do you want to delete \u201c{0}\u201d?";

	table[3834] = "First crack prediction";
	table[3835] = "First crack prediction";

	table[3852] = "Reset to default";
	table[3853] = "Reset to default";

	table[3858] = "Add connector";
	table[3859] = "Add connector";

	table[3860] = "Make your measurement readouts more compact with the prominence each of them needs, based on your needs.\n\nDefine their size, display their RoR side by side and group or rearrange them in columns using their drag and drop feature.";
	table[3861] = "Make your measurement readouts more compact with the prominence each of them needs, based on your needs.\n\nDefine their size, display their RoR side by side and group or rearrange them in columns using their drag and drop feature.";

	table[3864] = "Phidgets/Shihlin controls (USB port on the back)";
	table[3865] = "Phidgets/Shihlin controls (USB port on the back)";

	table[3870] = "{0} selected";
	table[3871] = "{0} selected";

	table[3872] = "The alarms file could not be written.";
	table[3873] = "The alarms file could not be written.";

	table[3874] = "Text";
	table[3875] = "Text";

	table[3876] = "Open keyboard shortcuts";
	table[3877] = "Open keyboard shortcuts";

	table[3880] = "New keyboard shortcuts";
	table[3881] = "New keyboard shortcuts";

	table[3882] = "Serial port";
	table[3883] = "Serial port";

	table[3886] = "One of the essential parts of Roasting Intelligence:\n\n\u2022 Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n\u2022 Turn any enabled Smart assistant On or Off.\n\u2022 Observe your roast KPIs like duration, development, between batch timer, and more.";
	table[3887] = "One of the essential parts of Roasting Intelligence:\n\n\u2022 Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n\u2022 Turn any enabled Smart assistant On or Off.\n\u2022 Observe your roast KPIs like duration, development, between batch timer, and more.";

	table[3888] = "n/a";
	table[3889] = "n/a";

	table[3892] = "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
	table[3893] = "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";

	table[3896] = "Increase/decrease gas control (always)";
	table[3897] = "Increase/decrease gas control (always)";

	table[3908] = "We\u2019ve revamped RI\u2019s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n\nThe featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting.";
	table[3909] = "We\u2019ve revamped RI\u2019s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n\nThe featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting.";

	table[3916] = "Lower gas limit";
	table[3917] = "Lower gas limit";

	table[3918] = "Triggered when decreasing";
	table[3919] = "Triggered when decreasing";

	table[3920] = "Closed";
	table[3921] = "Closed";

	table[3944] = "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";
	table[3945] = "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";

	table[3950] = "System";
	table[3951] = "System";

	table[3958] = "Lower fan speed limit";
	table[3959] = "Lower fan speed limit";

	table[3966] = "Tooltips that provide information about the usage and behaviour of certain tools.";
	table[3967] = "Tooltips that provide information about the usage and behaviour of certain tools.";

	table[3970] = "Before you can start roasting, you must select a machine and the measurements you want to be displayed.";
	table[3971] = "Before you can start roasting, you must select a machine and the measurements you want to be displayed.";

	table[3972] = "The machine configuration file could not be read.\nPlease select your machine to re-load the preferences.";
	table[3973] = "The machine configuration file could not be read.\nPlease select your machine to re-load the preferences.";

	table[3974] = "Your account has been put on hold!";
	table[3975] = "Your account has been put on hold!";

	table[3976] = "Error marking reference:";
	table[3977] = "Error marking reference:";

	table[3984] = "Machine controls";
	table[3985] = "Machine controls";

	table[3998] = "Disable";
	table[3999] = "Disable";

	table[4000] = "Menu sidebars and shortcuts";
	table[4001] = "Menu sidebars and shortcuts";

	table[4008] = "Temp.";
	table[4009] = "Temp.";

	table[4014] = "Won't do";
	table[4015] = "Won't do";

	table[4016] = "Add gas comment";
	table[4017] = "Add gas comment";

	table[4022] = "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";
	table[4023] = "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";

	table[4024] = "Select a format";
	table[4025] = "Select a format";

	table[4026] = "Kirsch+Mausser PLC";
	table[4027] = "Kirsch+Mausser PLC";

	table[4030] = "Generic Modbus over Network (TCP)";
	table[4031] = "Generic Modbus over Network (TCP)";

	table[4034] = "Name of a sound\u0004Warning 2";
	table[4035] = "Warning 2";

	table[4038] = "Remember me on this device";
	table[4039] = "Remember me on this device";

	table[4040] = "Check for updates";
	table[4041] = "Check for updates";

	table[4042] = "The new <b>\u201cSystem\u201d sidebar</b> keeps you updated with your system\u2019s status\u2014whether it\u2019s fully operational or facing issues. It provides clear information, suggested actions, and notifications of any new updates available so that you can stay in control and avoid production surprises.";
	table[4043] = "The new <b>\u201cSystem\u201d sidebar</b> keeps you updated with your system\u2019s status\u2014whether it\u2019s fully operational or facing issues. It provides clear information, suggested actions, and notifications of any new updates available so that you can stay in control and avoid production surprises.";

	table[4044] = "Switch controls";
	table[4045] = "Switch controls";

	table[4048] = "Keyboard\u0004Meta";
	table[4049] = "Meta";

	table[4050] = "Success";
	table[4051] = "Success";

	table[4064] = "Turning point";
	table[4065] = "Turning point";

	table[4066] = "Print selected roast label";
	table[4067] = "Print selected roast label";

	table[4070] = "Yang-Chia PIDs";
	table[4071] = "Yang-Chia PIDs";

	table[4072] = "Show separator";
	table[4073] = "Show separator";

	table[4074] = "Smart alerts";
	table[4075] = "Smart alerts";

	table[4076] = "As pioneers in introducing machine learning to roasting, we\u2019re now taking it further. We\u2019ve refined our original algorithms to improve the reliability of First crack prediction. Spend less time guessing and fewer batches dialing in coffees with AI that understands your unique roasting environment better than ever before.";
	table[4077] = "As pioneers in introducing machine learning to roasting, we\u2019re now taking it further. We\u2019ve refined our original algorithms to improve the reliability of First crack prediction. Spend less time guessing and fewer batches dialing in coffees with AI that understands your unique roasting environment better than ever before.";

	table[4078] = "What's new?";
	table[4079] = "What's new?";

	table[4080] = "Before and after";
	table[4081] = "Before and after";

	table[4082] = "Team members";
	table[4083] = "Team members";

	table[4084] = "Proaster PIDs (Autonics TK4S)";
	table[4085] = "Proaster PIDs (Autonics TK4S)";

	table[4094] = "Pre-blends: More flexibility on profile ratios";
	table[4095] = "Pre-blends: More flexibility on profile ratios";

	table[4096] = "Current at 0% [mA]";
	table[4097] = "Current at 0% [mA]";

	table[4098] = "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";
	table[4099] = "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";

	table[4104] = "The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com.";
	table[4105] = "The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@vendor.example.";

	table[4118] = "Version";
	table[4119] = "Version";

	table[4120] = "Update";
	table[4121] = "Update";

	table[4122] = "Synchronize your production schedule from our web platform.";
	table[4123] = "Synchronize your production schedule from our web platform.";

	table[4130] = "Preferences";
	table[4131] = "Preferences";

	table[4136] = "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";
	table[4137] = "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";

	table[4138] = "BellaTW PIDs";
	table[4139] = "BellaTW PIDs";

	table[4140] = "Remember credentials";
	table[4141] = "Remember credentials";

	table[4152] = "Stop";
	table[4153] = "Stop";

	table[4162] = "Berto PIDs";
	table[4163] = "Berto PIDs";

	table[4170] = "<b>Some troubleshooting steps</b>\n\nCheck the physical connection between the roasting machine and the computer.\n\nIf the problem persists, submit a ticket using the Support sidebar (log files will be attached automatically), or visit <a href=\"{0}\">the following link</a>.";
	table[4171] = "<b>Some troubleshooting steps</b>\n\nCheck the physical connection between the roasting machine and the computer.\n\nIf the problem persists, submit a ticket using the Support sidebar (log files will be attached automatically), or visit <a href=\"{0}\">the following link</a>.";

	table[4172] = "Upper fan speed limit";
	table[4173] = "Upper fan speed limit";

	table[4184] = "Mark now";
	table[4185] = "Mark now";

	table[4186] = "Descriptors";
	table[4187] = "Descriptors";

	table[4188] = "Create blend";
	table[4189] = "Create blend";

	table[4198] = "_Preferences";
	table[4199] = "_Preferences";

	table[4204] = "Generic Siemens S7 over Network";
	table[4205] = "Generic Siemens S7 over Network";

	table[4206] = "Synchronization pending";
	table[4207] = "Synchronization pending";

	table[4210] = "Date";
	table[4211] = "Date";

	table[4212] = "Afterburner 2";
	table[4213] = "Afterburner 2";

	table[4220] = "Modulation";
	table[4221] = "Modulation";

	table[4224] = "With {0} this version will be disabled!";
	table[4225] = "With {0} this version will be disabled!";

	table[4228] = "Smart detection";
	table[4229] = "Smart detection";

	table[4240] = "Pelviria's First Crack Prediction, enhanced";
	table[4241] = "Pelviria's First Crack Prediction, enhanced";

	table[4264] = "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
	table[4265] = "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";

	table[4286] = "Roast labels";
	table[4287] = "Roast labels";

	table[4288] = "Standby";
	table[4289] = "Standby";

	table[4292] = "End weight is greater than start weight!";
	table[4293] = "End weight is greater than start weight!";

	table[4294] = "The following machine was deleted in the web platform: <b>{0}</b>.";
	table[4295] = "The following machine was deleted in the web platform: <b>{0}</b>.";

	table[4300] = "Start weight is larger than the machine's capacity!";
	table[4301] = "Start weight is larger than the machine's capacity!";

	table[4304] = "Measurements using this connector will be disconnected.";
	table[4305] = new String[] { "Measurements using this connector will be disconnected.","{0} measurements using this connector will be disconnected." };

	table[4306] = "Return temp.";
	table[4307] = "Return temp.";

	table[4308] = "Select color";
	table[4309] = "Select color";

	table[4324] = "+{0} day";
	table[4325] = new String[] { "+{0} day","+{0} days" };

	table[4328] = "Custom name";
	table[4329] = "Custom name";

	table[4330] = "Minimum value must be a positive value";
	table[4331] = "Minimum value must be a positive value";

	table[4350] = "Drum pressure control";
	table[4351] = "Drum pressure control";

	table[4360] = "Type something\u2026";
	table[4361] = "Type something\u2026";

	table[4374] = "Error loading native library!";
	table[4375] = "Error loading native library!";

	table[4376] = "Transducer 6 wc (IR-12 with natural gas)";
	table[4377] = "Transducer 6 wc (IR-12 with natural gas)";

	table[4380] = "Bottom";
	table[4381] = "Bottom";

	table[4390] = "Weight (Start / End / Loss)";
	table[4391] = "Weight (Start / End / Loss)";

	table[4392] = "Delete";
	table[4393] = "Delete";

	table[4398] = "Reference value";
	table[4399] = "Reference value";

	table[4404] = "To start your roast, please select a lot for every component";
	table[4405] = "To start your roast, please select a lot for every component";

	table[4416] = "Blend \u201c{0}\u201d cannot be created: {1}";
	table[4417] = "Blend \u201c{0}\u201d cannot be created: {1}";

	table[4426] = "Modbus function";
	table[4427] = "Modbus function";

	table[4428] = "For more information about setting a reference, visit our manual:";
	table[4429] = "For more information about setting a reference, visit our manual:";

	table[4434] = "Factor";
	table[4435] = "Factor";

	table[4438] = "No profile loaded!";
	table[4439] = "No profile loaded!";

	table[4440] = "Roasted";
	table[4441] = "Roasted";

	table[4442] = "Upload sync failed";
	table[4443] = "Upload sync failed";

	table[4444] = "Bring machine control window to front";
	table[4445] = "Bring machine control window to front";

	table[4446] = "For the change to take effect you have to log out of your operating system account!";
	table[4447] = "For the change to take effect you have to log out of your operating system account!";

	table[4448] = "Configure";
	table[4449] = "Configure";

	table[4456] = "Hub port";
	table[4457] = "Hub port";

	table[4470] = "After";
	table[4471] = "After";

	table[4474] = "San Franciscan PID";
	table[4475] = "San Franciscan PID";

	table[4482] = "Execute the following command on the terminal:\n{0}";
	table[4483] = "Execute the following command on the terminal:\n{0}";

	table[4494] = "End of roast";
	table[4495] = "End of roast";

	table[4500] = "Events";
	table[4501] = "Events";

	table[4508] = "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";
	table[4509] = "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";

	table[4518] = "Final score";
	table[4519] = "Final score";

	table[4526] = "Keyboard\u0004Space";
	table[4527] = "Space";

	table[4530] = "Click anywhere on the chart to add a comment.";
	table[4531] = "Click anywhere on the chart to add a comment.";

	table[4536] = "Syncing data ...";
	table[4537] = "Syncing data ...";

	table[4552] = "Total blend weight";
	table[4553] = "Total blend weight";

	table[4560] = "Notes";
	table[4561] = "Notes";

	table[4564] = "Open in browser";
	table[4565] = "Open in browser";

	table[4572] = "We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile\u2019s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n\nImportant: The tool doesn\u2019t automate roasting and a roasters oversight is always required.";
	table[4573] = "We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile\u2019s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n\nImportant: The tool doesn\u2019t automate roasting and a roasters oversight is always required.";

	table[4576] = "Between batch timer";
	table[4577] = "Between batch timer";

	table[4578] = "_Logout";
	table[4579] = "_Logout";

	table[4580] = "From above";
	table[4581] = "From above";

	table[4582] = "Slot";
	table[4583] = "Slot";

	table[4586] = "Select all";
	table[4587] = "Select all";

	table[4592] = "Download and install the temperature sensor driver for {0}:\n{1}";
	table[4593] = "Download and install the temperature sensor driver for {0}:\n{1}";

	table[4596] = "Say goodbye to the old RI4 \u201cMeasurement values\u201d window, where your curve values were displayed every 30 seconds.\n\nIn RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve.";
	table[4597] = "Say goodbye to the old RI4 \u201cMeasurement values\u201d window, where your curve values were displayed every 30 seconds.\n\nIn RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve.";

	table[4598] = "Attention";
	table[4599] = "Attention";

	table[4600] = "Maillard";
	table[4601] = "Maillard";

	table[4608] = "Check all versions release notes";
	table[4609] = "Check all versions release notes";

	table[4610] = "Storage format";
	table[4611] = "Storage format";

	table[4616] = "Use the Replay button to replicate a roast by following the profile\u2019s slider control changes. This feature resets the slider controls to the starting setting of a profile at the end of the roast cycle after the selected delay.";
	table[4617] = "Use the Replay button to replicate a roast by following the profile\u2019s slider control changes. This feature resets the slider controls to the starting setting of a profile at the end of the roast cycle after the selected delay.";

	table[4630] = "Synchronize";
	table[4631] = "Synchronize";

	table[4648] = "From above and below";
	table[4649] = "From above and below";

	table[4654] = "Login failed";
	table[4655] = "Login failed";

	table[4656] = "The application cannot be synchronized. Please contact our support team.";
	table[4657] = "The application cannot be synchronized. Please contact our support team.";

	table[4664] = "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the \u201cNoise smoothing\u201d RoR setting can be used.";
	table[4665] = "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the \u201cNoise smoothing\u201d RoR setting can be used.";

	table[4670] = "Synchronization failed";
	table[4671] = "Synchronization failed";

	table[4672] = "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";
	table[4673] = "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";

	table[4678] = "Save roast";
	table[4679] = "Save roast";

	table[4682] = "Curve analyzer";
	table[4683] = "Curve analyzer";

	table[4684] = "Fabrica Roasters PIDs";
	table[4685] = "Fabrica Roasters PIDs";

	table[4686] = "Shutting down ...";
	table[4687] = "Shutting down ...";

	table[4690] = "PAST";
	table[4691] = "PAST";

	table[4692] = "Number of repeats for an alert sound";
	table[4693] = "Number of repeats for an alert sound";

	table[4694] = "_Exit";
	table[4695] = "_Exit";

	table[4698] = "_Synchronize";
	table[4699] = "_Synchronize";

	table[4700] = "Flick";
	table[4701] = "Flick";

	table[4714] = "Lower drum speed limit";
	table[4715] = "Lower drum speed limit";

	table[4726] = "Development";
	table[4727] = "Development";

	table[4730] = "Anyone";
	table[4731] = "Anyone";

	table[4738] = "Negative values allowed! All times are recalculated in relation to this value.";
	table[4739] = "Negative values allowed! All times are recalculated in relation to this value.";

	table[4748] = "The blend could not be created";
	table[4749] = "The blend could not be created";

	table[4750] = "Do you want to abort this roast and discard all recorded data?";
	table[4751] = "Do you want to abort this roast and discard all recorded data?";

	table[4752] = "Display triggered alerts with in-app notifications";
	table[4753] = "Display triggered alerts with in-app notifications";

	table[4760] = "Got it! Don't show again on the next initialization";
	table[4761] = "Got it! Don't show again on the next initialization";

	table[4766] = "Machine";
	table[4767] = "Machine";

	table[4782] = "About Rate of Rise (RoR)";
	table[4783] = "About Rate of Rise (RoR)";

	table[4786] = "Blend manually";
	table[4787] = "Blend manually";

	table[4788] = "Error connecting to {0}!";
	table[4789] = "Error connecting to {0}!";

	table[4800] = "Coffed Manual PIDs";
	table[4801] = "Coffed Manual PIDs";

	table[4804] = "End weight";
	table[4805] = "End weight";

	table[4806] = "Connector setup";
	table[4807] = "Connector setup";

	table[4828] = "Big-Endian word order (32-bit)";
	table[4829] = "Big-Endian word order (32-bit)";

	table[4830] = "The user permissions for the following group were modified: <b>{0}</b>";
	table[4831] = "The user permissions for the following group were modified: <b>{0}</b>";

	table[4832] = "Delta controls (Standard control panel)";
	table[4833] = "Delta controls (Standard control panel)";

	table[4838] = "Keyboard shortcuts: more efficient and memorable";
	table[4839] = "Keyboard shortcuts: more efficient and memorable";

	table[4858] = "Adjust the alert volume if it should be different from your system.";
	table[4859] = "Adjust the alert volume if it should be different from your system.";

	table[4864] = "Triggered after event";
	table[4865] = "Triggered after event";

	table[4870] = "Select/deselect a single entry";
	table[4871] = "Select/deselect a single entry";

	table[4872] = "Orientation";
	table[4873] = "Orientation";

	table[4876] = "Measurement readings cannot be displayed. Please check your machine hardware connection.";
	table[4877] = "Measurement readings cannot be displayed. Please check your machine hardware connection.";

	table[4878] = "Minimum/maximum value required";
	table[4879] = "Minimum/maximum value required";

	table[4880] = "Decimal with 1 digit (32-bit)";
	table[4881] = "Decimal with 1 digit (32-bit)";

	table[4886] = "Condense measurement readouts layout space";
	table[4887] = "Condense measurement readouts layout space";

	table[4900] = "Submit a support ticket";
	table[4901] = "Submit a support ticket";

	table[4904] = "Phidget/Delta controls (data port on control panel and Phidget)";
	table[4905] = "Phidget/Delta controls (data port on control panel and Phidget)";

	table[4906] = "Between batch protocol";
	table[4907] = "Between batch protocol";

	table[4908] = "Save";
	table[4909] = "Save";

	table[4910] = "Display \u201cBetween batch\u201d curves and timer during pre- and post-roast";
	table[4911] = "Display \u201cBetween batch\u201d curves and timer during pre- and post-roast";

	table[4912] = "Phidget hub";
	table[4913] = "Phidget hub";

	table[4914] = "Confirm in {0}";
	table[4915] = "Confirm in {0}";

	table[4918] = "_Help";
	table[4919] = "_Help";

	table[4920] = "The blend with profile \u201c{0}\u201d was created and uploaded to our servers";
	table[4921] = "The blend with profile \u201c{0}\u201d was created and uploaded to our servers";

	table[4924] = "An active internet connection is required to change the machine preferences.";
	table[4925] = "An active internet connection is required to change the machine preferences.";

	table[4926] = "Type";
	table[4927] = "Type";

	table[4930] = "Login cancelled by the user";
	table[4931] = "Login cancelled by the user";

	table[4938] = "Below";
	table[4939] = "Below";

	table[4944] = "You don\u2019t have a roast assigned as the reference for the selected profile.";
	table[4945] = "You don\u2019t have a roast assigned as the reference for the selected profile.";

	table[4946] = "Add";
	table[4947] = "Add";

	table[4950] = "Lot not available";
	table[4951] = "Lot not available";

	table[4954] = "Current roast";
	table[4955] = "Current roast";

	table[4960] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";
	table[4961] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";

	table[4968] = "Error packing files";
	table[4969] = "Error packing files";

	table[4974] = "Register bean temp.";
	table[4975] = "Register bean temp.";

	table[4984] = "Error loading file {0}";
	table[4985] = "Error loading file {0}";

	table[4988] = "General";
	table[4989] = "General";

	table[4990] = "Machine event-based auto-start and end of roast";
	table[4991] = "Machine event-based auto-start and end of roast";

	table[4992] = "Height";
	table[4993] = "Height";

	table[4994] = "Santoker (over Bluetooth)";
	table[4995] = "Santoker (over Bluetooth)";

	table[5002] = "Mark as done";
	table[5003] = "Mark as done";

	table[5004] = "Wiring mode";
	table[5005] = "Wiring mode";

	table[5008] = "The machine is not connected!";
	table[5009] = "The machine is not connected!";

	table[5014] = "Replay";
	table[5015] = "Replay";

	table[5016] = "Upper gas limit";
	table[5017] = "Upper gas limit";

	table[5020] = "Units";
	table[5021] = "Units";

	table[5030] = "Encoding";
	table[5031] = "Encoding";

	table[5036] = "Select multiple adjacent entries";
	table[5037] = "Select multiple adjacent entries";

	table[5050] = "Text comments";
	table[5051] = "Text comments";

	table[5054] = "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";
	table[5055] = "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";

	table[5066] = "End of roast detected! Do you want to stop roasting?";
	table[5067] = "End of roast detected! Do you want to stop roasting?";

	table[5072] = "Fully operational";
	table[5073] = "Fully operational";

	table[5074] = "Green lot(s)";
	table[5075] = "Green lot(s)";

	table[5078] = "Version outdated";
	table[5079] = "Version outdated";

	table[5080] = "Transducer 11 wc (IR series on LP gas)";
	table[5081] = "Transducer 11 wc (IR series on LP gas)";

	table[5082] = "Decimal with 2 digits (16-bit)";
	table[5083] = "Decimal with 2 digits (16-bit)";

	table[5086] = "Reset productivity hints";
	table[5087] = "Reset productivity hints";

	table[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
	table[5089] = "Value must not be null or blank, and must be between {0} and {1} characters long";

	table[5090] = "Stop roasting (twice to confirm)";
	table[5091] = "Stop roasting (twice to confirm)";

	table[5096] = "Second crack";
	table[5097] = "Second crack";

	table[5098] = "Colortrack Real-time Laser";
	table[5099] = "Colortrack Real-time Laser";

	table[5104] = "From";
	table[5105] = "From";

	table[5106] = "Restart tour";
	table[5107] = "Restart tour";

	table[5108] = "Ready for timely and clear system notifications?";
	table[5109] = "Ready for timely and clear system notifications?";

	table[5126] = "Mark pending or overdue tasks as Done or Won\u2019t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
	table[5127] = "Mark pending or overdue tasks as Done or Won\u2019t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";

	table[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
	table[5129] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";

	table[5132] = "Production";
	table[5133] = "Production";

	table[5146] = "To blend";
	table[5147] = "To blend";

	table[5148] = "Manage";
	table[5149] = "Manage";

	table[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off\u2014without standing at the machine.\n\nAvailability depends on your machine\u2019s manufacturer, but we\u2019ll continue expanding support with future integrations.";
	table[5151] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off\u2014without standing at the machine.\n\nAvailability depends on your machine\u2019s manufacturer, but we\u2019ll continue expanding support with future integrations.";

	table[5154] = "Latest version installed";
	table[5155] = "Latest version installed";

	table[5158] = "Hint: Credentials are the same as for the Pelviria web platform.";
	table[5159] = "Hint: Credentials are the same as for the Pelviria web platform.";

	table[5160] = "At the bottom";
	table[5161] = "At the bottom";

	table[5162] = "Garanti PIDs";
	table[5163] = "Garanti PIDs";

	table[5164] = "Increase/decrease slider values";
	table[5165] = "Increase/decrease slider values";

	table[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
	table[5167] = "Auto-start roast when hopper is opened and stop when emission door is opened.";

	table[5172] = "Collapse";
	table[5173] = "Collapse";

	table[5176] = "Ambient temp.";
	table[5177] = "Ambient temp.";

	table[5178] = "Curve";
	table[5179] = "Curve";

	table[5186] = "Yocto-Thermocouple";
	table[5187] = "Yocto-Thermocouple";

	table[5188] = "Resolve";
	table[5189] = "Resolve";

	table[5194] = "Color change";
	table[5195] = "Color change";

	table[5196] = "{0}: Version {1} (< {2}) not supported!";
	table[5197] = "{0}: Version {1} (< {2}) not supported!";

	table[5206] = "Preview";
	table[5207] = "Preview";

	table[5208] = "Kraffe PLC";
	table[5209] = "Kraffe PLC";

	table[5212] = "Expand";
	table[5213] = "Expand";

	table[5222] = "Reference information";
	table[5223] = "Reference information";

	table[5224] = "MANUAL BLEND";
	table[5225] = "MANUAL BLEND";

	table[5232] = "Kapok PIDs";
	table[5233] = "Kapok PIDs";

	table[5242] = "Yearly";
	table[5243] = "Yearly";

	table[5244] = "QR-Code";
	table[5245] = "QR-Code";

	table[5250] = "Phidgets 4-20 mA Adapter";
	table[5251] = "Phidgets 4-20 mA Adapter";

	table[5254] = "Error starting application";
	table[5255] = "Error starting application";

	table[5258] = "Show control sliders";
	table[5259] = "Show control sliders";

	table[5262] = "Error updating roast: {0}";
	table[5263] = "Error updating roast: {0}";

	}

	// STATIC ACCESSOR METHODS
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"goals",
			"{0} unsynchronized files are still waiting for upload!",
			"+{0} roasts",
			"batches",
			"Connectors not operational",
			"{0,number,#0} tasks selected",
			"blends",
			"Every {0} roasts",
			"Connectors operational",
			"{0} measurements using this connector will be disconnected.",
			"+{0} days"
		};
	}

	// METHODS TO OVERRIDE

	// Open-addressing lookup with double hashing over key/value pairs
	public Object lookup(String key) {
		int hash = key.hashCode();
		int index = ((hash & 0x7FFFFFFF) % 2633) << 1;
		Object found = table[index];
		if (found == null)
			return null;
		if (key.equals(found))
			return table[index+1];
		int incr = (((hash & 0x7FFFFFFF) % 2631) + 1) << 1;
		for (;;) {
			index += incr;
			if (index >= 5266)
				index -= 5266;
			found = table[index];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[index+1];
		}
	}

	public Object handleGetObject(String key) throws MissingResourceException {
		Object resource = lookup(key);
		if (resource instanceof String[]) {
			return ((String[]) resource)[0];
		} else {
			return resource;
		}
	}

	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				while (idx < 5266 && table[idx] == null)
					idx += 2;
			}
			public boolean hasMoreElements() {
				return (idx < 5266);
			}
			public Object nextElement() {
				Object key = table[idx];
				do idx += 2; while (idx < 5266 && table[idx] == null);
				return key;
			}
		};
	}

	public static long pluralEval(long n) {
		return (n != 1 ? 1 : 0);
	}

	public ResourceBundle getParent() {
		return parent;
	}
}
