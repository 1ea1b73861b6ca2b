import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Read-only resource bundle with the Chinese Traditional (zh_TW) translations.
 */
public class Messages_zh_TW extends ResourceBundle {
	public ResourceBundle getParent() { return parent; }
	/**
	 * Evaluates the plural rule for the given <code>n</code>.
	 * This language has a single plural form, so the result is always 0.
	 * @param n the amount of items
	 * @return the index of the plural form
	 */
	public static long pluralEval(final long n) {
		return 0;
	}
	
	public static final String[] get_msgid_plural_table() {
		return new String[] {"{0} measurements using this connector will be disconnected.", "batches",
				"{0,number,#0} tasks selected", "{0} unsynchronized files are still waiting for upload!",
				"Every {0} roasts", "goals", "+{0} roasts", "+{0} days", "blends"};
	}
	
	@Override
	public Object handleGetObject(final String key) throws MissingResourceException {
		final Object value = lookup(key);
		return value instanceof String[] ? ((String[])value)[0] : value;
	}
	
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{ while (idx < table.length && table[idx]==null) idx+=2; }
			public boolean hasMoreElements() {
				return (idx < table.length);
			}
			public Object nextElement() {
				Object key = table[idx];
				do idx+=2; while (idx < table.length && table[idx]==null);
				return key;
			}
		};
	}
	
	public Object lookup(final String key) {
		int hash = key.hashCode();
		int idx = ((hash & 0x7FFFFFFF) % 1661) << 1;
		Object obj = table[idx];
		if (obj == null)
			return null;
		if (key.equals(obj))
			return table[idx + 1];
		// open addressing: step through the table with a secondary hash
		int incr = (((hash & 0x7FFFFFFF) % 1659) + 1) << 1;
		for (;;) {
			idx += incr;
			if (idx >= 3322)
				idx -= 3322;
			obj = table[idx];
			if (obj == null)
				return null;
			if (key.equals(obj))
				return table[idx + 1];
		}
	}
	
	private final static Object[] table;
	
	/** The resource bundle entries. */
	static {
		final Object[] e = new Object[3322];
		e[0] = "";
		e[1] = new StringBuilder()
				.append("Project-Id-Version: ").append("roasting-intelligence").append("\n")
				.append("Report-Msgid-Bugs-To: \n")
				.append("PO-Revision-Date: ").append("2026-03-30 10:00").append("\n")
				.append("Last-Translator: \n")
				.append("Language-Team: Chinese Traditional\n")
				.append("Language: zh_TW\n")
				.append("MIME-Version: 1.0\n")
				.append("Content-Type: text/plain; charset=UTF-8\n")
				.append("Content-Transfer-Encoding: 8bit\n")
				.append("Plural-Forms: ").append("nplurals=1; plural=0;").append("\n")
				.append("X-Crowdin-Project: roasting-intelligence\n")
				.append("X-Crowdin-Project-ID: 344383\n")
				.append("X-Crowdin-Language: zh-TW\n")
				.append("X-Crowdin-File: /master/po/roastingintelligence.pot\n")
				.append("X-Crowdin-File-ID: 2475\n")
				.toString();
		e[4] = "A corrupted roast file cannot be read!";
		e[5] = "無法讀取已損壞的烘焙檔案！";
		e[16] = "Measurements using this connector will be disconnected.";
		e[17] = new String[] {"使用此連接器的 {0} 個烘焙參數將會中斷連線。"};
		e[18] = "Changes to this setting only take effect after saving.";
		e[19] = "設置更改需保存後生效。";
		e[20] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";
		e[21] = "可查看火力曲線是否與備註一致，而不會使烘焙圖表過度擁擠。";
		e[26] = "Login using credentials";
		e[27] = "使用憑證登入";
		e[32] = "Temperature";
		e[33] = "溫度";
		e[34] = "The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.";
		e[35] = "已超過 {0} 分鐘的記錄限制，鍋間流程現已停止。";
		e[36] = "Reset between batch timer";
		e[37] = "重置鍋間計時器";
		e[40] = "Position of - and + slider buttons:";
		e[41] = "- 和 + 滑桿按鈕的位置：";
		e[44] = "Density";
		e[45] = "密度";
		e[46] = "Bean temp.";
		e[47] = "豆溫";
		e[56] = new StringBuilder()
				.append("We keep building smart tools to support you while roasting! ")
				.append("How does the tracking assistant work? First, it analyzes a ")
				.append("profile’s reference for up to 2 minutes and then makes ")
				.append("the necessary gas and airflow changes to track the reference ")
				.append("as close as possible.\n\n")
				.append("Important: The tool doesn’t automate roasting and a roasters ")
				.append("oversight is always required.").toString();
		e[57] = new StringBuilder()
				.append("我們不斷開發智慧工具，支援您的烘焙流程！")
				.append("追蹤助理是如何運作的？首先，追蹤助理會分析參考曲線檔案長達 2 分鐘，")
				.append("然後變更所需的火力和風門，盡量接近追蹤的參考值。\n\n")
				.append("重要提示：本工具不會自動烘焙，每次都需要烘焙師監督。")
				.toString();
		e[58] = "Orientation";
		e[59] = "顯示方向";
		e[64] = "Detect start when temperature drops by";
		e[65] = "檢測到烘焙開始：當溫度下降";
		e[66] = new StringBuilder()
				.append("Some curves range past the end time of the roast and ")
				.append("will be cropped!\nDo you want to proceed ")
				.append("and trim the curves?").toString();
		e[67] = new StringBuilder()
				.append("部分曲線已超過烘焙時間，將被裁減！\n")
				.append("您打算繼續並裁減這些曲線嗎？").toString();
		e[68] = "Toper PLC";
		e[69] = "Toper PLC";
		e[70] = "Appears ~3 minutes before first crack.";
		e[71] = "在一爆前約 3 分鐘出現。";
		e[76] = "Diedrich PLC";
		e[77] = "Diedrich PLC";
		e[78] = "No profile";
		e[79] = "無曲線檔案";
		e[82] = "Actions, usage and keyboard shortcuts";
		e[83] = "操作、用法與鍵盤快捷鍵";
		e[98] = "Edit roast";
		e[99] = "編輯烘焙";
		e[100] = "Profile:";
		e[101] = "曲线档案:";
		e[102] = "Stop roasting (twice to confirm)";
		e[103] = "停止烘焙 （雙擊確認）";
		e[106] = new StringBuilder()
				.append("This is an outdated beta version and is ")
				.append("no longer supported!\n\nRemove the software ")
				.append("and install the current version from the following URL:").toString();
		e[107] = new StringBuilder()
				.append("此為測試版本已過期，系統不再支持!\n\n")
				.append("請刪除該應用程式後，前往此鏈接下載安裝:").toString();
		e[114] = "End";
		e[115] = "結束";
		e[118] = "{0,time,mm:ss} Time";
		e[119] = "{0,time,mm:ss} 時間";
		e[120] = new StringBuilder()
				.append("Old alerts - 30 seconds before first crack and end of profile - ")
				.append("have been fully enhanced!\n\n")
				.append("Now create as many alerts as you'd like, defining:\n")
				.append("• What is monitored (bean temperature, time, or profile events).\n")
				.append("• Target value and direction to be approached from.\n")
				.append("• Applicable roast phase.\n")
				.append("• Whether the alert should be visual, audible, or both, ")
				.append("as well as the preferred sound and color.").toString();
		e[121] = new StringBuilder()
				.append("舊警示 - 一爆前 30 秒和烘焙曲線結束 - 已全面增強！\n\n")
				.append("現在可以隨心所欲地建立任意數量的警示，定義：\n")
				.append("• 監控的內容（豆溫、時間或曲線事件）。\n")
				.append("• 目標值和接近方向。\n")
				.append("• 適用的烘焙階段。\n")
				.append("• 警示應為視覺、聽覺或兩者兼具，以及偏好的聲音和顏色。")
				.toString();
		e[122] = "_Logout";
		e[123] = "_登出";
		e[124] = new StringBuilder()
				.append("The machine configuration file could not be read.\n")
				.append("Please select your machine to re-load the preferences.").toString();
		e[125] = new StringBuilder()
				.append("無法讀取機器配置檔案。\n")
				.append("請選取機器以重新載入偏好設定。").toString();
		e[134] = "The data from server cannot not be fetched or verified.";
		e[135] = "無法從伺服器擷取或驗證資料。";
		e[136] = "Maillard";
		e[137] = "梅納德反应";
		e[138] = "Won't do";
		e[139] = "不會執行";
		e[140] = "Batches";
		e[141] = "烘焙";
		e[152] = "Language";
		e[153] = "語言";
		e[158] = "Development time";
		e[159] = "發展時間";
		e[162] = "{0,number,#0} blends were downloaded from our servers";
		e[163] = "已從我們的伺服器下載 {0,number,#0} 個拼配";
		e[164] = "Preferences > Chart axes";
		e[165] = "偏好設定 > 圖表軸";
		e[168] = "Open the application preferences";
		e[169] = "開啟應用程式偏好設定";
		e[172] = "Every {0} roasted";
		e[173] = "每 {0} 次烘焙";
		e[174] = "Between batch time";
		e[175] = "鍋次間隔時長";
		e[176] = "PAST";
		e[177] = "過去";
		e[178] = "Triggered after event";
		e[179] = "在事件後觸發";
		e[180] = "Web service URL";
		e[181] = "Web service URL";
		e[182] = "Mark on reference's time";
		e[183] = "標記參考時間";
		e[190] = "Save roast";
		e[191] = "保存烘焙";
		e[192] = "Critical Error";
		e[193] = "嚴重出錯";
		e[198] = "Machine controls";
		e[199] = "烘焙機控制項";
		e[200] = new StringBuilder()
				.append("A support ticket (#{0}) has been created. A support ")
				.append("representative will send you a personal response.\n")
				.append("We have sent you a ticket confirmation email to ")
				.append("{1}. If you want to add comments or an update, ")
				.append("simply respond to the confirmation email.").toString();
		e[201] = new StringBuilder()
				.append("已創建新的支援申請 (#{0}) ，")
				.append("我們的技術人員將會在診斷問題後聯絡您。\n")
				.append("有一封確認申請電郵已發送至 {1}，")
				.append("如果您需要添加新的備註或者提供額外的信息，")
				.append("請直接回复該確認電郵即可。").toString();
		e[202] = "Roast goals";
		e[203] = "烘焙目標";
		e[208] = "Enable self-turn-off timer once activated";
		e[209] = "啟用後，啟用自動關閉計時器";
		e[210] = "Half-yearly";
		e[211] = "半年";
		e[214] = "Profiles";
		e[215] = "曲線檔案";
		e[218] = "Besca Auto PLC";
		e[219] = "Besca 自動版 (配置 PLC)";
		e[220] = "Garanti PIDs";
		e[221] = "Garanti PIDs";
		e[226] = "Descriptors";
		e[227] = "描述詞";
		e[228] = "Target";
		e[229] = "目標";
		e[232] = new StringBuilder().append("Some slider controls below cannot be set up because ")
				.append("there are no defined connectors matching their units ")
				.append("(under “Configuration”).").toString();
		e[233] = new StringBuilder().append("由於在「配置」下沒有定義符合其單位的連接器，")
				.append("因此無法設定下方的某些滑桿控制項。").toString();
		e[234] = "batch";
		e[235] = new String[] {"批次"};
		e[242] = "Login cancelled by the user";
		e[243] = "使用者已取消登入";
		e[246] = "End temperature";
		e[247] = "結束溫度";
		e[250] = "Preferences";
		e[251] = "偏好設定";
		e[254] = "Alert \"{0}\" triggered";
		e[255] = "警示「{0}」已觸發";
		e[256] = "Creation of blend with profile “{0}” cancelled: ";
		e[257] = "使用檔案「{0}」建立拼配已取消： ";
		e[262] = "Text comments";
		e[263] = "文字備註";
		e[266] = "Remember me on this device";
		e[267] = "在此裝置上記住我";
		e[274] = "Chart and comments";
		e[275] = "圖表與備註";
		e[278] = new StringBuilder().append("Execute the following command on the terminal:\n")
				.append("{0}").toString();
		e[279] = new StringBuilder().append("在終端執行以下命令:\n")
				.append("{0}").toString();
		e[280] = "Turning point";
		e[281] = "回溫點";
		e[284] = "Marked as reference on {0}";
		e[285] = "於 {0} 標記為參照";
		e[294] = "Wrong username and/or password!";
		e[295] = "用戶名或／及密碼錯誤！";
		e[304] = "Total";
		e[305] = "總共";
		e[308] = "SYNCING";
		e[309] = "同步中";
		e[310] = "Click anywhere on the chart to add a comment";
		e[311] = "點擊圖表任意處，添加備註";
		e[314] = "Data bits";
		e[315] = "Data bits";
		e[318] = "Start";
		e[319] = "開始";
		e[322] = "What's new?";
		e[323] = "有什麼新功能？";
		e[326] = "Enable or disable alerts using the toggle switch, or simply delete them.";
		e[327] = "使用切換開關啟用或停用警示，或直接刪除它們。";
		e[330] = "Replay on";
		e[331] = "開啟複製";
		e[332] = new StringBuilder()
				.append("Sorry, could not save roasting data. You may not have ")
				.append("write access to the data directory. Please check.").toString();
		e[333] = new StringBuilder()
				.append("很抱歉，烘焙數據无法保存。您可能没有數據錄入權限，請檢查。")
				.toString();
		e[340] = "Productivity and help hints";
		e[341] = "製作與幫助提示";
		e[348] = "Log";
		e[349] = "記錄";
		e[352] = "Profile and roast";
		e[353] = "檔案與烘焙";
		e[354] = "Information";
		e[355] = "信息";
		e[358] = "Add first crack comment";
		e[359] = "新增一爆備註";
		e[360] = "Replay";
		e[361] = "複製烘焙";
		e[374] = "Serial port";
		e[375] = "Serial port";
		e[380] = "Add";
		e[381] = "添加";
		e[382] = "Roast value 1";
		e[383] = "烘焙色值 1";
		e[384] = "Roast value 2";
		e[385] = "烘焙色值 2";
		e[386] = "Print selected roast label";
		e[387] = "列印選取的烘焙標籤";
		e[390] = "Return temp.";
		e[391] = "回爐溫度";
		e[392] = "Add color change comment";
		e[393] = "新增顏色變化備註";
		e[396] = "At the bottom";
		e[397] = "下方";
		e[398] = "No writable source found to control!";
		e[399] = "找不到符合控制要求的裝置！";
		e[400] = "Drum speed";
		e[401] = "滾筒轉速";
		e[404] = "Roast labels";
		e[405] = "烘焙標籤";
		e[410] = new StringBuilder()
				.append("The login to Roasting Intelligence {0} is performed through ")
				.append("the browser via the Pelviria web platform.").toString();
		e[411] = "Roasting Intelligence {0} 的登入是透過瀏覽器經由 Pelviria 網路平台執行的。";
		e[412] = new StringBuilder()
				.append("The blend with profile “{0}” was created and ")
				.append("uploaded to our servers").toString();
		e[413] = new StringBuilder().append("使用檔案「{0}」的拼配已建立並上傳至我們的伺服器")
				.toString();
		e[418] = "Preview";
		e[419] = "預覽";
		e[422] = "Upper fan speed limit";
		e[423] = "風扇轉速上限值";
		e[424] = "Minimum gas";
		e[425] = "火力最小值";
		e[426] = "Green lot(s)";
		e[427] = "生豆批次";
		e[430] = "Celsius";
		e[431] = "攝氏溫度";
		e[434] = "Smart alerts";
		e[435] = "智慧警示";
		e[440] = "{0,number,#0} task selected";
		e[441] = new String[] {"已選取 {0,number,#0} 個任務"};
		e[442] = "Triggered when decreasing";
		e[443] = "在減少時觸發";
		e[448] = new StringBuilder()
				.append("We’ve revamped RI’s keyboard shortcuts! Our goal? To base them ")
				.append("on universal shortcuts, make them easier to remember & conflict-free, ")
				.append("and make space for other shortcuts coming soon.\n\n")
				.append("The featured image is an example of some key actions on an English keyboard. ")
				.append("We recommend checking the new shortcuts before you start roasting.")
				.toString();
		e[449] = new StringBuilder()
				.append("我們已經修改RI 的鍵盤快捷鍵！我們的目標是什麼？就是以通用的快捷鍵")
				.append("為基礎，使快捷鍵更好記，不會互相衝突，並為即將推出的其他快捷鍵")
				.append("挪出位置。\n\n")
				.append("精選圖片是英語鍵盤的幾個關鍵操作示範。建議您在開始烘焙前，")
				.append("先查看新的快捷鍵。").toString();
		e[456] = "_Account";
		e[457] = "_账户";
		e[458] = "Profile without reference";
		e[459] = "曲線檔案沒有設置參照";
		e[460] = "Ratio";
		e[461] = "比例";
		e[468] = "Abort roasting and discard the current roast";
		e[469] = "中止烘焙並放棄目前的烘焙";
		e[470] = "Additional roast timers and phases";
		e[471] = "其他烘焙計時器和階段";
		e[472] = "Hint: Credentials are the same as for the Pelviria web platform.";
		e[473] = "提示：相關信息與Cropster網絡平臺相同。";
		e[476] = "Keyboard\u0004Ctrl";
		e[477] = "Ctrl";
		e[480] = "Available for new blends";
		e[481] = "可用於新拼配";
		e[482] = new StringBuilder().append("Until now, the Between Batch Protocol recording ")
				.append("would start once a batch was roasted. ")
				.append("While you could record up to 15 minutes and restart if needed, ")
				.append("it was not possible to stop the recording.\n\n")
				.append("We have now changed that, allowing you (and your computer!) ")
				.append("to take production breaks. Plus, we added curve values in real time to between batches as well.")
				.toString();
		e[483] = new StringBuilder()
				.append("到目前為止，鍋間流程的記錄會在烘焙完一個批次後開始。雖然您可以記錄長達 15 分鐘並")
				.append("在需要時重新啟動，但無法停止記錄。\n\n")
				.append("我們現在已經改變了這一點，讓您（和您的電腦！）可以進行生產休息。")
				.append("此外，我們還在鍋間流程中加入了即時曲線值。").toString();
		e[484] = "Today's production";
		e[485] = "今日生產";
		e[492] = "Find out more in this manual.";
		e[493] = "閱讀此指引，查看更多詳情。";
		e[494] = "Select/deselect a single entry";
		e[495] = "選擇/取消選擇項目";
		e[500] = "Fahrenheit";
		e[501] = "華氏溫度";
		e[506] = "Notes";
		e[507] = "備註";
		e[510] = "Units";
		e[511] = "單位";
		e[512] = "Minimum airflow";
		e[513] = "風門最小值";
		e[514] = "Flick prediction";
		e[515] = "RoR 曲線反彈預測";
		e[516] = "Restart tour";
		e[517] = "重新開始導覽";
		e[526] = "What's New?";
		e[527] = "有什麼新功能？";
		e[528] = "Slave Id exhaust temp.";
		e[529] = "Slave Id exhaust temp.";
		e[530] = "Blend contributions";
		e[531] = "拼配組成";
		e[536] = "This roast did not miss any goals.";
		e[537] = "此烘焙達到所有目標。";
		e[538] = "Roasting";
		e[539] = "烘焙設置";
		e[540] = "The machine is not connected!";
		e[541] = "烘焙機未連線！";
		e[546] = "Removing connector";
		e[547] = "移除連接器";
		e[548] = "Smart replay";
		e[549] = "智慧複製";
		e[550] = "Machine event-based auto-start and end of roast";
		e[551] = "根據烘焙事件自動檢測烘焙開始及結束";
		e[552] = "_Help";
		e[553] = "_幫助";
		e[564] = "More actions";
		e[565] = "更多操作";
		e[568] = "A known feature is now more robust: Replay Sliders";
		e[569] = "已有功能現在更加強大：複製滑桿";
		e[570] = "For more information about setting a reference, visit our manual:";
		e[571] = "查看更多關於參照設置的信息，請訪問指引內容：";
		e[574] = "Update";
		e[575] = "更新";
		e[576] = "Always";
		e[577] = "始終";
		e[578] = "First crack";
		e[579] = "一爆";
		e[582] = "Current roast";
		e[583] = "當前烘焙";
		e[584] = "Select measurements";
		e[585] = "選取烘焙參數";
		e[586] = "End time";
		e[587] = "結束時間";
		e[592] = "Name of a sound\u0004Informative 6";
		e[593] = "資訊提示 6";
		e[596] = "Phidgets/Delta controls (USB port on the back)";
		e[597] = "Phidg\u200b\u200bets/Delta 控制（機器背面有 USB 接口）";
		e[598] = "End of roast detected! Do you want to stop roasting?";
		e[599] = "檢測到烘焙已完成！是否停止烘焙？";
		e[600] = "Controls";
		e[601] = "控制";
		e[612] = "Please select a machine!";
		e[613] = "請選擇烘焙機！";
		e[614] = "Monthly";
		e[615] = "每月";
		e[616] = "Color change";
		e[617] = "顏色變化";
		e[620] = "Green lots (ID-Tag / Name)";
		e[621] = "生豆批次 (編號 / 名稱)";
		e[624] = "Team members";
		e[625] = "烘焙人員";
		e[628] = "Probat WebSocket (P III Series)";
		e[629] = "Probat WebSocket (P III Series)";
		e[634] = "Auto";
		e[635] = "自動";
		e[636] = "Name";
		e[637] = "名稱";
		e[638] = "Keep track of the system status and troubleshoot if you experience issues.";
		e[639] = "追蹤系統狀態，並在遇到問題時進行疑難排解。";
		e[640] = "Bending RI to your needs: Reorder measurements";
		e[641] = "根據您的需求調整 RI：重新排列測量值";
		e[644] = "There is no data available for this roast at the moment.";
		e[645] = "當前烘焙無數據顯示。";
		e[652] = "End weight is negative!";
		e[653] = "結束重量為負值！";
		e[656] = "Stack temp.";
		e[657] = "煙囪溫度";
		e[664] = "Airflow";
		e[665] = "風門";
		e[668] = "Notification {0,number,#0} of {1,number,#0}";
		e[669] = "第 {0,number,#0}/{1,number,#0} 個通知";
		e[672] = "To start your roast, please select a profile";
		e[673] = "請選擇烘焙曲線檔案後開始烘焙";
		e[678] = "Synchronize local data with the Pelviria web platform";
		e[679] = "同步本地資料與 Pelviria 網頁平台";
		e[682] = "Roasted by";
		e[683] = "烘焙者";
		e[688] = "Min";
		e[689] = "最小值";
		e[690] = "Reference value";
		e[691] = "參照數值";
		e[694] = "Logging in ...";
		e[695] = "登入中…";
		e[698] = "Forgot your password?";
		e[699] = "忘記密碼？";
		e[700] = "Sensitive";
		e[701] = "靈敏模式";
		e[708] = "Show control buttons";
		e[709] = "顯示控制按鈕";
		e[712] = "Reset productivity hints";
		e[713] = "Reset productivity hints";
		e[716] = "Deviation";
		e[717] = "偏差";
		e[722] = "Toggle slider controls (left)";
		e[723] = "切換滑桿控制 (左)";
		e[724] = "Chart lines";
		e[725] = "備註線";
		e[726] = "IMF PLC";
		e[727] = "IMF PLC";
		e[730] = "Reset axes";
		e[731] = "重置坐標軸";
		e[736] = "Available connectors";
		e[737] = "可用連接器";
		e[738] = "Machine";
		e[739] = "烘焙機";
		e[740] = "_Synchronize";
		e[741] = "_同步";
		e[742] = "Storage format gas";
		e[743] = "火力存儲格式";
		e[744] = "Window closing";
		e[745] = "窗口關閉";
		e[754] = "Do you really want to close the application?";
		e[755] = "確定關閉應用嗎？";
		e[758] = "When displayed, this control will take the place of {0}.";
		e[759] = "顯示時，此控制項將取代 {0}。";
		e[764] = "No printer found!";
		e[765] = "找不到打印機！";
		e[768] = "Second crack";
		e[769] = "二爆";
		e[776] = "n/a";
		e[777] = "不适用";
		e[780] = "Sidebar";
		e[781] = "邊注欄";
		e[782] = "Decimal with 3 digits (32-bit)";
		e[783] = "Decimal with 3 digits (32-bit)";
		e[784] = "Manually blend selected roasts";
		e[785] = "手動拼配選定的烘焙";
		e[786] = "Login failed";
		e[787] = "登入失敗";
		e[788] = "Print preview";
		e[789] = "打印預覽";
		e[798] = "Test";
		e[799] = "測試";
		e[808] = "Name of a sound\u0004Informative 3";
		e[809] = "資訊提示 3";
		e[810] = "Continue offline";
		e[811] = "繼續離線烘焙";
		e[812] = "Name of a sound\u0004Informative 4";
		e[813] = "資訊提示 4";
		e[816] = "Force start";
		e[817] = "強制開始";
		e[820] = "Decimal with 2 digits (32-bit)";
		e[821] = "Decimal with 2 digits (32-bit)";
		e[830] = new StringBuilder()
				.append("The prediction starts at least 2 minutes into the roast and predicts ")
				.append("curves for the upcoming 2 minutes.").toString();
		e[831] = new StringBuilder()
				.append("該預測至少在烘焙 2 分鐘後開始，並預測接下來 2 分鐘的曲線。")
				.toString();
		e[832] = "Mark now";
		e[833] = "標記現在";
		e[834] = "Start weight is invalid!";
		e[835] = "起始重量無效！";
		e[840] = "Coffeetool PLC";
		e[841] = "Coffeetool PLC";
		e[842] = "No alerts to display";
		e[843] = "無警示可顯示";
		e[846] = "Smart roast completed";
		e[847] = "智慧烘焙已完成";
		e[852] = "Charge";
		e[853] = "入豆";
		e[856] = "Base font size";
		e[857] = "基本字體大小";
		e[860] = "Unselect all";
		e[861] = "取消全選";
		e[866] = "Weight";
		e[867] = "重量";
		e[876] = "Select multiple adjacent entries";
		e[877] = "選擇多個相鄰條目";
		e[878] = "Logout";
		e[879] = "登出";
		e[880] = "Port";
		e[881] = "Port";
		e[884] = "Timeout waiting for browser login.";
		e[885] = "等待瀏覽器登入逾時。";
		e[886] = "Name of a sound\u0004Informative 1";
		e[887] = "資訊提示 1";
		e[888] = "Name of a sound\u0004Informative 2";
		e[889] = "資訊提示 2";
		e[890] = "Reset timer";
		e[891] = "重置計時器";
		e[892] = "Error packing files";
		e[893] = "打包文件出錯";
		e[894] = "Name of a sound\u0004Informative 5";
		e[895] = "資訊提示 5";
		e[896] = "Yocto-Thermocouple";
		e[897] = "Yocto-熱電偶";
		e[902] = "Bottom";
		e[903] = "置底";
		e[904] = "Transducer 11 wc (IR series on LP gas)";
		e[905] = "Transducer 11 wc (IR系列石油氣版)";
		e[906] = "Other goals";
		e[907] = "其它目標";
		e[908] = "Nordic Coffee PIDs";
		e[909] = "Nordic Coffee PIDs";
		e[918] = "No comments to display";
		e[919] = "沒有可顯示的備註";
		e[922] = "Number of repeats for an alert sound";
		e[923] = "警示聲的重複次數";
		e[930] = "Slot";
		e[931] = "Slot";
		e[932] = "Slave Id bean temp.";
		e[933] = "Slave Id bean temp.";
		e[934] = "Carmomaq PLC (over Network)";
		e[935] = "Carmomaq PLC (over Network)";
		e[938] = "Gas pressure";
		e[939] = "風壓";
		e[944] = "Cmd+3";
		e[945] = "Cmd+3";
		e[948] = "Lower drum speed limit";
		e[949] = "滾筒轉速下限值";
		e[954] = "In progress";
		e[955] = "進行中";
		e[956] = new StringBuilder()
				.append("Once slider controls are added, enable, configure, and ")
				.append("rearrange them to your preferred order by dragging and dropping. ")
				.append("If set to display “as value” they will follow the same order ")
				.append("as their corresponding measurements under ")
				.append("“Machine > Measurements”, appearing directly below them.").toString();
		e[957] = new StringBuilder()
				.append("新增滑桿控制項後，可以啟用、設定，並透過拖放將它們重新排列成您偏好的順序。")
				.append("如果設定為「顯示為數值」，它們將遵循「烘焙機 > 烘焙參數」下對應測量值的相同順序，")
				.append("並直接顯示在其下方。").toString();
		e[958] = "Export log files";
		e[959] = "導出記錄文檔";
		e[970] = "See more keyboard shortcuts";
		e[971] = "查看更多鍵盤快捷鍵";
		e[972] = new StringBuilder()
				.append("Between batch protocols help you roast more consistently. ")
				.append("You can also evaluate them afterwards with the Roast Compare report.")
				.toString();
		e[973] = new StringBuilder()
				.append("「鍋間流程」功能將協助您更穩定地烘焙。烘焙結束後，")
				.append("可前往「烘焙比較報告」頁面查看數據詳情。").toString();
		e[974] = "From above and below";
		e[975] = "從上方和下方";
		e[976] = "Detect end when temperature drops by";
		e[977] = "檢測到烘焙結束：當溫度下降";
		e[978] = "{0} selected";
		e[979] = "已選 {0} 個";
		e[980] = "UNSYNCED";
		e[981] = "未同步";
		e[988] = "Enable";
		e[989] = "開啟";
		e[992] = "_Exit";
		e[993] = "_退出";
		e[994] = "Restart recording";
		e[995] = "重新開始記錄";
		e[998] = "Roast";
		e[999] = "烘焙";
		e[1000] = "Abort";
		e[1001] = "中止";
		e[1002] = "Before";
		e[1003] = "之前";
		e[1008] = "ID-Tag";
		e[1009] = "編號-標籤";
		e[1010] = "Add connector";
		e[1011] = "新增連接器";
		e[1012] = "Comments";
		e[1013] = "備註";
		e[1020] = "Detailed (up to 12 slots)";
		e[1021] = "詳情 (可選 12 項內容)";
		e[1022] = new StringBuilder()
				.append("Negative values allowed! All times are recalculated ")
				.append("in relation to this value.").toString();
		e[1023] = "允許開始時間為負數，將重新計算烘焙時間。";
		e[1024] = "Dev. time ratio";
		e[1025] = "發展時間比率";
		e[1026] = "Group, profile and roast";
		e[1027] = "群組、檔案與烘焙";
		e[1030] = "Smart predictions";
		e[1031] = "智能預測";
		e[1032] = "Profile notes";
		e[1033] = "曲線檔案附註";
		e[1034] = "<b>Note:</b> You can access this window at any time via the “Help” menu";
		e[1035] = "<b>注意：</b>您可以透過「幫助」選單隨時存取此視窗";
		e[1036] = "Open the Pelviria Helpdesk in the browser";
		e[1037] = "在瀏覽器中開啟 Pelviria 服務台";
		e[1040] = "Blends list updated";
		e[1041] = "拼配列表已更新";
		e[1042] = "System default";
		e[1043] = "系統默認";
		e[1050] = "Increase/decrease gas control (always)";
		e[1051] = "火力控制加火 / 減火 (始終)";
		e[1056] = "Reference roast:";
		e[1057] = "參照烘焙:";
		e[1060] = "Water activity";
		e[1061] = "水活性";
		e[1064] = "Integer (32-bit)";
		e[1065] = "Integer (32-bit)";
		e[1066] = "Below";
		e[1067] = "下方";
		e[1068] = "Printer";
		e[1069] = "打印机";
		e[1076] = new StringBuilder().append("For the change to take effect you have to log out ")
				.append("of your operating system account!").toString();
		e[1077] = "要令更改生效，您必須先登出系統！";
		e[1080] = "Lower gas limit";
		e[1081] = "火力值下限";
		e[1082] = "Keyboard\u0004Esc";
		e[1083] = "退出";
		e[1084] = new StringBuilder()
				.append("Some of the changes will only be applied after a restart ")
				.append("of the Roasting intelligence application. ")
				.append("The application is closed now.").toString();
		e[1085] = "設定更改須重啟智能烘焙應用後生效，現在關閉應用。";
		e[1090] = "Pre-fill";
		e[1091] = "預填";
		e[1094] = "Hints";
		e[1095] = "提示";
		e[1096] = "Generic Modbus over serial port";
		e[1097] = "Generic Modbus over serial port";
		e[1100] = new StringBuilder().append("Download and install the temperature sensor ")
				.append("driver for {0}:\n{1}").toString();
		e[1101] = new StringBuilder().append("請为 {0} 下载并安装温度傳感器驱动：\n").append("{1}")
				.toString();
		e[1106] = "Authorization failed! Please try to login again.";
		e[1107] = "授權失敗！請再次嘗試登入。";
		e[1108] = "Text";
		e[1109] = "文字";
		e[1110] = "Add second crack comment";
		e[1111] = "新增二爆備註";
		e[1112] = "From below";
		e[1113] = "從下方";
		e[1114] = "Name of a sound\u0004Warning 2";
		e[1115] = "警告 2";
		e[1116] = "Vortecs Pro PIDs";
		e[1117] = "楊家 Vortecs Pro（PID 系列）";
		e[1118] = "Dismiss alerts and close dialogs and popup windows";
		e[1119] = "關閉警示、對話方塊和彈出式視窗";
		e[1120] = "Show machine controls";
		e[1121] = "顯示烘焙機控制項";
		e[1122] = "Name of a sound\u0004Warning 4";
		e[1123] = "警告 4";
		e[1132] = "Remaining";
		e[1133] = "爐剩餘";
		e[1134] = "Unexpected error occurred! Contact support for help.";
		e[1135] = "發生未預期的錯誤！請聯絡支援以尋求協助。";
		e[1136] = "Custom name";
		e[1137] = "自定義名稱";
		e[1140] = new StringBuilder()
				.append("On the upper section of the main menu (below the Pelviria logo) ")
				.append("you’ll find the RI sidebars: key elements to help you handle your ")
				.append("production, task prompts, comments created while roasting a batch, ")
				.append("and more. You can detach and minimize them as needed.\n\n")
				.append("On the lower section, you’ll find quick access to preferences or to ")
				.append("perform a sync at any time.").toString();
		e[1141] = new StringBuilder()
				.append("您可以在主選單的上半部分 (Pelviria 標誌下方) 找到 RI 側欄：")
				.append("協助您處理生產關鍵元素、任務提示、每爐烘焙時建立的備註等。")
				.append("您可以根據需要分離並最小化側欄。\n\n")
				.append("下半部分則能快速存取偏好設定或隨時執行同步。").toString();
		e[1146] = "Select machine";
		e[1147] = "選擇烘焙機";
		e[1150] = "No profile loaded!";
		e[1151] = "無曲線檔案載入！";
		e[1152] = "Drum speed control";
		e[1153] = "滾筒轉速控制";
		e[1154] = "Weight (Start / End / Loss)";
		e[1155] = "重量（開始／結束／失重）";
		e[1160] = new StringBuilder()
				.append("Select a blend profile that matches your roast selection and how much of ")
				.append("each roast to blend, or the total blend weight. ")
				.append("A blend profile and at least 2 roasts weight are required.").toString();
		e[1161] = "選擇與您的烘焙選項相符的拼配檔案，並選擇要拼配的每種烘焙的量，或總拼配重量。需要一個拼配檔案和至少 2 種烘焙的重量。";
		e[1162] = "Disable";
		e[1163] = "停用";
		e[1164] = "Phidgets/Shihlin controls (USB port on the back)";
		e[1165] = "Phidg\u200b\u200bets/Shihlin 控制（機器背面有 USB 接口）";
		e[1166] = "Default (Current user)";
		e[1167] = "默認（當前用戶）";
		e[1168] = "ZIP files (.zip)";
		e[1169] = "壓縮文件 (.zip)";
		e[1170] = "Reference curve";
		e[1171] = "參照曲線";
		e[1172] = new StringBuilder()
				.append("Previously, when replaying a reference via the slider controls, all changes ")
				.append("replayed were based on temperature. This resulted in slider control increases ")
				.append("not being made at the ideal time. We looked in depth at these cases ")
				.append("and improved the feature, basing gas control increases on time and, as ")
				.append("before, control decreases on temperature.").toString();
		e[1173] = new StringBuilder()
				.append("過去運用滑桿控制複製參考時，所有複製變更都是以溫度為主。")
				.append("這導致滑桿控制沒有在理想的時間增加。我們深入研究這些情況並改良此功能，")
				.append("根據時間增加火力控制，並和以前一樣，根據溫度減少控制。").toString();
		e[1174] = "Delete";
		e[1175] = "删除";
		e[1176] = "Fabrica Roasters PIDs";
		e[1177] = "Fabrica Roasters PIDs";
		e[1178] = "Available";
		e[1179] = "剩餘庫存重量";
		e[1184] = "Temperature-based auto-start and end of roast";
		e[1185] = "根據溫度自動檢測烘焙開始及結束";
		e[1192] = "Finalize and upload the current roast";
		e[1193] = "完成並上傳目前的烘焙";
		e[1196] = "An unsynchronized file is still waiting for upload!";
		e[1197] = new String[] {"有 {0} 個文件未同步，正在等待上傳！"};
		e[1200] = "Maximum gas";
		e[1201] = "火力最大值";
		e[1206] = "Mark as done";
		e[1207] = "標記為已完成";
		e[1208] = new StringBuilder()
				.append("The roast will start automatically when the hopper is opened ")
				.append("and end automatically when the emission door is opened and the beans are released.")
				.toString();
		e[1209] = "開啟入豆隔板，烘焙自動開始；打開豆倉門出豆後，烘焙自動結束。";
		e[1210] = "Start and end of a roast";
		e[1211] = "烘焙開始及結束";
		e[1212] = new StringBuilder().append("Please contact us if you have problems to obtain ")
				.append("an up-to-date version of the Roasting Intelligence software.").toString();
		e[1213] = "如果您無法找到最新的Roasting Intelligence應用，請聯繫我們。";
		e[1214] = "Error loading file {0}";
		e[1215] = "載入文件 {0} 出錯";
		e[1216] = "Delta controls (Standard control panel)";
		e[1217] = "Delta 控制器 (標準控制面板)";
		e[1218] = "Above";
		e[1219] = "上方";
		e[1220] = "Bühler PLC";
		e[1221] = "Bühler PLC";
		e[1224] = "New keyboard shortcuts";
		e[1225] = "新鍵盤快捷鍵";
		e[1230] = new StringBuilder()
				.append("Use the available actions to control the recording of your protocol in preparation")
				.append(" for the following roast.").toString();
		e[1231] = "使用可用的操作來控制您的流程記錄，為下一次烘焙做準備。";
		e[1238] = "Confirm in {0}";
		e[1239] = "请在{0}秒内确认";
		e[1244] = "Comment";
		e[1245] = "備註";
		e[1246] = "Minimum drum speed";
		e[1247] = "最低滾筒轉速";
		e[1248] = "A flick can be influenced by gas management around the first crack event.";
		e[1249] = "RoR 曲線的反彈現象，會受到一爆前後的火力配比所影響。";
		e[1260] = "Release notes";
		e[1261] = "版本說明";
		e[1262] = new StringBuilder()
				.append("Not enough weight available based on blend ratios. Maximum total ")
				.append("weight permitted is {0} {1}.").toString();
		e[1263] = "根據拼配比例，可用重量不足。允許的最大總重量為 {0} {1}。";
		e[1264] = "From above";
		e[1265] = "從上方";
		e[1268] = "Export the log files to share with the Pelviria support team";
		e[1269] = "匯出記錄檔案，分享給 Pelviria 支援團隊";
		e[1270] = "Every roast";
		e[1271] = new String[] {"每次烘焙\n每 {0} 次烘焙"};
		e[1274] = "Select All";
		e[1275] = "全選";
		e[1278] = "Toggle assistant";
		e[1279] = "切換助理";
		e[1286] = "None";
		e[1287] = "無";
		e[1292] = new StringBuilder()
				.append("Your current application version ({0}) is lower ")
				.append("than the recommended version ({1})!\n")
				.append("Please install an update from {2}!").toString();
		e[1293] = new StringBuilder().append("當前應用版本({0})過低，建議使用({1})版本!\n")
				.append("請前往{2}安裝並更新！").toString();
		e[1294] = "Error updating roast \"{0}\"";
		e[1295] = "更新烘焙「{0}」時發生錯誤";
		e[1300] = "End weight";
		e[1301] = "結束重量";
		e[1308] = "Show gas curve as comments when there are no more than {0}";
		e[1309] = "備註不超過{0}條時，顯示火力曲線";
		e[1314] = "Phidget/Delta controls (data port on control panel and Phidget)";
		e[1315] = "Phidg\u200b\u200bet/Delta 控制（控制面板和 Phidg\u200b\u200bet 上有數據接口）";
		e[1316] = "Finish roasting";
		e[1317] = "完成烘焙";
		e[1318] = new StringBuilder()
				.append("First crack prediction and gas measurement need to be enabled ")
				.append("in order for the flick prediction to work. A flick can be influenced by ")
				.append("gas management around the first crack.").toString();
		e[1319] = new StringBuilder().append("需要啟用一爆預測和火力測量才能進行 Ror 曲線反彈預測。")
				.append(" RoR 曲線的反彈現象，可能會受到一爆前後的火力配比所影響。").toString();
		e[1320] = "Modbus function";
		e[1321] = "Modbus function";
		e[1326] = "Visual alert";
		e[1327] = "視覺警示";
		e[1328] = "Parity";
		e[1329] = "Parity";
		e[1336] = "Slider controls";
		e[1337] = "滑桿控制";
		e[1342] = new StringBuilder()
				.append("Select the profile and batch size for the upcoming roast, as well as the ")
				.append("green inventory lots involved. If the available weight of the green lots ")
				.append("is less than the start weight for the batch, RI will inform you without ")
				.append("interfering if you wish to go ahead.\n\n")
				.append("Customize the information to be shown about the reference set for the selected profile.")
				.toString();
		e[1343] = new StringBuilder().append("為即將開始的烘焙選擇曲線檔案和烘焙量，")
				.append("以及涉及的生豆庫存批次。如果生豆批次的可用重量小於該次烘焙的起始重量，")
				.append("而您又想繼續執行，RI 將通知您但不會干涉此決定。\n\n")
				.append("自訂要顯示的相關曲線檔案參考集資訊。").toString();
		e[1344] = "Yearly";
		e[1345] = "每年";
		e[1346] = "Number of roasts";
		e[1347] = "烘焙號碼";
		e[1350] = "Results";
		e[1351] = "結果";
		e[1352] = "MISSED";
		e[1353] = "已錯過";
		e[1358] = "Roast duration exceeded";
		e[1359] = "超過烘焙時長";
		e[1364] = "The blend was successfully created";
		e[1365] = "已成功建立該拼配";
		e[1366] = "Small";
		e[1367] = "小";
		e[1368] = "Transducer 7 wc (IR series on natural gas)";
		e[1369] = "Transducer 7 wc (IR系列天然氣版)";
		e[1372] = new StringBuilder()
				.append("Please note, all of your data is intact and will be instantly ")
				.append("accessible once this issue is resolved. We value our relationship ")
				.append("with you tremendously and apologize in advance for any interruption ")
				.append("to your business activities.").toString();
		e[1373] = new StringBuilder()
				.append("敬請留意：您的數據完好無損，解決相關問題後即可立即查看。")
				.append(" 我們非常重視與您的友誼，如對您的業務活動造成任何影響，")
				.append("我們提前向您致以誠摯的歉意。").toString();
		e[1374] = "Green grading";
		e[1375] = "生豆品級";
		e[1376] = "After the first roast the between batch protocol will be shown here.";
		e[1377] = "第一鍋烘焙完成後，在此查看鍋間流程數據。";
		e[1378] = "Slider control setup";
		e[1379] = "滑桿控制設定";
		e[1380] = "OVERDUE";
		e[1381] = "已逾期";
		e[1382] = "Attention";
		e[1383] = "注意";
		e[1384] = "Name of a sound\u0004Warning 1";
		e[1385] = "警告 1";
		e[1386] = new StringBuilder().append("Are you sure you want to continue?\n\n")
				.append("The timer will start again from 00:00 ")
				.append("and the between batch data recorded so far will be lost.").toString();
		e[1387] = new StringBuilder()
				.append("您確定重置計時器嗎？\n\n當前的時間記錄將被丟失，計時器將重新")
				.append("從 00:00 開始計時。").toString();
		e[1388] = "Name of a sound\u0004Warning 3";
		e[1389] = "警告 3";
		e[1390] = "Connecting to {0} ...";
		e[1391] = "连接至 {0} ……";
		e[1392] = "Name of a sound\u0004Warning 5";
		e[1393] = "警告 5";
		e[1394] = "Name of a sound\u0004Warning 6";
		e[1395] = "警告 6";
		e[1402] = "Triggered before event";
		e[1403] = "在事件前觸發";
		e[1404] = "All";
		e[1405] = "全部";
		e[1406] = "Ambient temp.";
		e[1407] = "室內溫度";
		e[1408] = "The following errors occurred on application startup:";
		e[1409] = "啟動應用程式時出現以下錯誤：";
		e[1416] = "The alarms file could not be written.";
		e[1417] = "無法寫入警示檔案。";
		e[1426] = "Mark as Won't do";
		e[1427] = "標記為不會執行";
		e[1428] = "Measurements";
		e[1429] = "烘焙參數";
		e[1430] = "Version outdated";
		e[1431] = "版本已過期";
		e[1434] = "PLC with legacy software version (no floating point support)";
		e[1435] = "PLC with legacy software version (no floating point support)";
		e[1436] = "Yang-Chia PIDs";
		e[1437] = "楊家（PID 系列）";
		e[1438] = "Reset chart axes to the preferences defaults";
		e[1439] = "將圖表軸重新設定為偏好的預設設定";
		e[1440] = "Time";
		e[1441] = "時間";
		e[1442] = "Clear";
		e[1443] = "清除";
		e[1448] = "Alerts";
		e[1449] = "警示";
		e[1452] = "General";
		e[1453] = "一般設置";
		e[1454] = "No roasts to display";
		e[1455] = "無烘焙可顯示";
		e[1456] = new StringBuilder()
				.append("Except Turning point, First/Second crack, Color change. ")
				.append("The option cleans the chart as the roast progresses.").toString();
		e[1457] = new StringBuilder().append("除了回溫點、一爆/二爆、顏色變化。")
				.append("該選項會在烘焙過程中清理圖表。").toString();
		e[1466] = "Edit";
		e[1467] = "編輯";
		e[1468] = "No alerts have been created";
		e[1469] = "尚未建立任何警示";
		e[1474] = "Select";
		e[1475] = "選擇";
		e[1478] = "System setup";
		e[1479] = "系統設置";
		e[1482] = "Roast technician";
		e[1483] = "烘焙師";
		e[1484] = "{0}: Version {1} (< {2}) not supported!";
		e[1485] = "{0}: 版本 {1} (< 系統不支持低於 {2}) 的版本！";
		e[1494] = "Modulation";
		e[1495] = "反應模塊";
		e[1496] = new StringBuilder().append("Detailed, ideal for A5 paper size. ")
				.append("Card, for business card size.").toString();
		e[1497] = "詳細，適用於 A5 紙張尺寸。卡片，適用於名片尺寸。";
		e[1500] = "Target (relative)";
		e[1501] = "目標 (相對)";
		e[1502] = "Pre-blends: More flexibility on profile ratios";
		e[1503] = "預先拼配：曲線檔案比例更加靈活";
		e[1504] = "Triggered before and after event";
		e[1505] = "在事件前後觸發";
		e[1512] = new StringBuilder()
				.append("Blend with profile “{0}” cannot be created: {1}").toString();
		e[1513] = new StringBuilder().append("無法使用檔案「{0}」建立拼配：{1}").toString();
		e[1518] = "Demo sensor (replaying a curve from a file)";
		e[1519] = "Demo sensor (replaying a curve from a file)";
		e[1524] = "Storage format";
		e[1525] = "存儲格式";
		e[1532] = "goal";
		e[1533] = new String[] {"目標"};
		e[1536] = "Shutting down ...";
		e[1537] = "正在關閉......";
		e[1538] = new StringBuilder()
				.append("We have made changes to RI keyboard shortcuts to ensure they are easier ")
				.append("to discover, memorize and don't conflict with those of other programs, ")
				.append("actions within RI, or potential new shortcuts added in the future.\n\n")
				.append("If you are used to old shortcuts, we suggest reviewing the new list, ")
				.append("which can be found under \"Help -> Keyboard shortcuts\".").toString();
		e[1539] = new StringBuilder()
				.append("我們已更改 RI 鍵盤快捷鍵，確保使用者能更容易")
				.append("發現、記住這些快捷鍵，並且不會與其他程式、RI 操作或將來")
				.append("可能加入的新快捷鍵互相衝突。\n\n")
				.append("如果您已習慣舊的快捷鍵，建議您查看「幫助 -> 鍵盤快捷鍵」下方的新列表。")
				.toString();
		e[1542] = "Keyboard shortcuts";
		e[1543] = "鍵盤快捷鍵";
		e[1544] = "Hide past reference curve comments";
		e[1545] = "隱藏過去的參考曲線備註";
		e[1554] = "Channel";
		e[1555] = "頻道";
		e[1556] = "Roast color";
		e[1557] = "熟豆顏色";
		e[1558] = "SELECTED";
		e[1559] = "已選取";
		e[1562] = "Error syncing data!";
		e[1563] = "數據同步出錯！";
		e[1566] = "Roasted";
		e[1567] = "爐已烘焙";
		e[1568] = "Pre-roasting";
		e[1569] = "預烘焙";
		e[1572] = "Enable replay feature";
		e[1573] = "開啟自動複製模式";
		e[1574] = "Besca Manual PIDs";
		e[1575] = "Besca 手動版 (配置 PID)";
		e[1582] = "More actions (button)";
		e[1583] = "更多操作 (按鈕)";
		e[1588] = "IP-CC PLC";
		e[1589] = "IP-CC PLC";
		e[1590] = new StringBuilder()
				.append("Adjust the split layout to your needs:\n\n")
				.append("• With Between Batch Protocol (BBP) enabled on the left ")
				.append("side, you can control your machine's conditions while ")
				.append("you prepare the next batch on the right.\n")
				.append("• Without BBP, prepare the next batch on the left ")
				.append("and observe the profile reference information on the right.")
				.toString();
		e[1591] = new StringBuilder()
				.append("根據需要調整分開版面配置：\n\n")
				.append("• 在左側啟用鍋次間隔流程 (BBP) 後，即可在右側準備下次烘焙")
				.append("時控制機器狀態。\n")
				.append("• 如果沒有 BBP，請在左側準備下次烘焙，並觀察右側的曲線檔案參考資訊。")
				.toString();
		e[1594] = "Pelviria Roasting Intelligence";
		e[1595] = "Pelviria Roasting Intelligence 智能烘焙應用";
		e[1598] = "Reset temperatures";
		e[1599] = "重新設定溫度";
		e[1604] = "Customizing readouts";
		e[1605] = "自訂讀數";
		e[1610] = "Working days";
		e[1611] = "工作日";
		e[1614] = new StringBuilder()
				.append("For RoR experts, a “raw” setting to work with ")
				.append("very sensitive RoR curves.").toString();
		e[1615] = new StringBuilder().append("非常熟悉 RoR 的用戶可能更傾向於選擇「靈敏模式」，")
				.append("呈現最\"真實\"的數據。").toString();
		e[1616] = "Stop roasting requires a second click for confirmation";
		e[1617] = "雙擊確認停止烘焙";
		e[1620] = new StringBuilder()
				.append("To add a comment simply click on the chart. The comment ")
				.append("will appear at the exact time where you clicked. ")
				.append("You can of course change the time if you want!").toString();
		e[1621] = "點擊圖表添加備註，備註時間默認為點擊時間，且備註時間可更改！";
		e[1624] = "Creation of blend “{0}” cancelled: ";
		e[1625] = "建立拼配「{0}」已取消： ";
		e[1626] = "+{0} roast";
		e[1627] = new String[] {"+{0} 烘焙"};
		e[1628] = "Alert during";
		e[1629] = "期間警示";
		e[1632] = "Fotek controls (Standard control panel)";
		e[1633] = "Fotek 控制器 (標準控制面板)";
		e[1634] = "Are you experiencing any issues? Submit a ticket to our team. We’ll answer as soon as possible.";
		e[1635] = "遇到什麼問題嗎？請向我們的團隊提交客服單。我們會盡快解答。";
		e[1636] = new StringBuilder()
				.append("Mark pending or overdue tasks as Done or Won’t Do, depending ")
				.append("on whether they can be completed. Add extra context using the ")
				.append("'Mark with a comment' option, if needed.").toString();
		e[1637] = new StringBuilder().append("根據任務是否可以完成，將待處理或逾期的任務標記為「完成」或「不做」。")
				.append("如果需要，使用「標記並加上備註」選項新增額外內容。")
				.toString();
		e[1638] = "Colortrack Real-time Laser";
		e[1639] = "烘焙色度儀（Colortrack Real-time Laser）";
		e[1642] = "Fan speed";
		e[1643] = "風扇轉速";
		e[1644] = "Stop roasting (twice with stop confirmation enabled)";
		e[1645] = "停止烘焙 (啟用兩次停止確認)";
		e[1646] = "Auto mode";
		e[1647] = "自動模式";
		e[1648] = "Storage format temperatures";
		e[1649] = "溫度存儲格式";
		e[1650] = "Generic Modbus over Network (UDP)";
		e[1651] = "Generic Modbus over Network (UDP)";
		e[1654] = new StringBuilder()
				.append("Create your own alerts and get informed when desired ")
				.append("conditions are met, through visual chart ")
				.append("highlights, chosen sounds, and even in-app notifications.")
				.toString();
		e[1655] = "建立您自己的警示，當達到所需條件時，透過視覺圖表突顯、所選聲音，甚至應用程式內通知來獲得通知。";
		e[1656] = "Card (up to 5 slots)";
		e[1657] = "卡片 (可選 5 項內容)";
		e[1666] = "Select or type to search";
		e[1667] = "選取或輸入以搜尋";
		e[1672] = "Alerts sound repetition";
		e[1673] = "警示聲重複";
		e[1676] = "1 blend was downloaded from our servers";
		e[1677] = "已從我們的伺服器下載 1 個拼配";
		e[1680] = "Roasts";
		e[1681] = "烘焙";
		e[1684] = "Instructions for blending using a profile";
		e[1685] = "使用檔案進行拼配的說明";
		e[1686] = "Charts";
		e[1687] = "圖表";
		e[1690] = "Missed goals";
		e[1691] = "不達標的參數";
		e[1692] = "Drum speed unit";
		e[1693] = "滾筒轉速單位";
		e[1698] = "Toggle slider controls layout";
		e[1699] = "切換滑桿控制版面配置";
		e[1700] = "An active internet connection is required to change the machine preferences.";
		e[1701] = "需要有效的網路連線才能更改烘焙機偏好設定。";
		e[1706] = "Register gas";
		e[1707] = "Register gas";
		e[1710] = new StringBuilder().append("The support ticket could not be created!\n")
				.append("Please try again or contact us directly\n")
				.append("by sending an email to support@pelviria.com.").toString();
		e[1711] = new StringBuilder().append("無法新建支援申請!\n")
				.append("請稍候重試或者聯繫我們\n")
				.append("發送電郵至：support@roaster-help.example.").toString();
		e[1712] = "Roasting time";
		e[1713] = "烘焙時間";
		e[1720] = "When";
		e[1721] = "何時";
		e[1726] = new StringBuilder()
				.append("Slider controls have greatly improved roasters' workflow, ")
				.append("and we're making them even better!\n\n")
				.append("Now, you can enter values directly, customize +/- button placement, ")
				.append("and even detach sliders for multi-screen setups. ")
				.append("More control, your way!").toString();
		e[1727] = new StringBuilder()
				.append("滑桿控制項已大幅改善烘焙師的工作流程，而我們正在讓它們變得更好！\n\n")
				.append("現在，您可以直接輸入數值、自訂 +/- 按鈕位置，甚至為多螢幕設定分離滑桿。")
				.append("更多控制，由您作主！").toString();
		e[1728] = "Decimal with 1 digit (16-bit)";
		e[1729] = "Decimal with 1 digit (16-bit)";
		e[1734] = "Support";
		e[1735] = "支援";
		e[1738] = "End of roast";
		e[1739] = "烘焙結束";
		e[1740] = "Error marking reference:";
		e[1741] = "標記參照時出錯：";
		e[1742] = "Password";
		e[1743] = "密碼";
		e[1744] = "San Franciscan PID";
		e[1745] = "San Franciscan PID";
		e[1746] = "Baud rate";
		e[1747] = "Baud rate";
		e[1752] = "Expand batch information";
		e[1753] = "展開批次資訊";
		e[1756] = "About this feature";
		e[1757] = "關於此功能";
		e[1766] = "Roast value";
		e[1767] = "烘焙色值";
		e[1772] = new StringBuilder().append("In-app notifications won’t be displayed if ")
				.append("the alerts log is open on its sidebar.").toString();
		e[1773] = "如果警示日誌在其側邊欄中開啟，將不會顯示應用程式內通知。";
		e[1774] = "Setting a reference curve";
		e[1775] = "設置參照曲線";
		e[1776] = new StringBuilder()
				.append("Machine events differ between manufacturers and machine types. ")
				.append("Wondering which events can trigger the auto-start and end of a roast for your machine?")
				.toString();
		e[1777] = new StringBuilder()
				.append("由於烘焙機品牌及型號的不同，烘焙事件也會有所不同。")
				.append("想知道哪些烘焙事件可能會觸發烘焙的自動開始和結束嗎？").toString();
		e[1780] = "Maximum airflow";
		e[1781] = "風門最大值";
		e[1784] = "Increase your efficiency by learning new shortcuts:";
		e[1785] = "學習新快捷鍵提升效率：";
		e[1786] = "Description";
		e[1787] = "描述";
		e[1792] = "{0}: Duplicate use of channel {1} of {2}!";
		e[1793] = "{0}: Duplicate use of channel {1} of {2}!";
		e[1798] = new StringBuilder()
				.append("For more information about the flick, follow the ")
				.append("manual’s link in Preferences > Smart Predictions.").toString();
		e[1799] = new StringBuilder().append("如需瞭解更多關於「曲線反彈」的信息，")
				.append("請點擊「偏好 > 智能預測」對應的指引鏈接。").toString();
		e[1802] = "Two-columns pre-roast screen layout";
		e[1803] = "兩欄預先烘焙畫面版面配置";
		e[1804] = "Integer (16-bit)";
		e[1805] = "Integer (16-bit)";
		e[1806] = "Afterburner";
		e[1807] = "後置燃煙器";
		e[1808] = "Blend manually";
		e[1809] = "手動拼配";
		e[1810] = "Menu sidebars and shortcuts";
		e[1811] = "選單側欄與快捷鍵";
		e[1812] = "Add gas comment";
		e[1813] = "新增火力備註";
		e[1814] = "Rate of Rise (RoR) settings";
		e[1815] = "RoR 設置";
		e[1818] = "Error updating roast: {0}";
		e[1819] = "更新烘焙出錯：{0}";
		e[1826] = "To do";
		e[1827] = "將執行";
		e[1836] = "Success";
		e[1837] = "成功";
		e[1838] = "Fan speed control";
		e[1839] = "風扇轉速控制";
		e[1840] = "Toggle full-screen mode";
		e[1841] = "切換全螢幕模式";
		e[1842] = "X-axis";
		e[1843] = "X-軸";
		e[1846] = "Blends";
		e[1847] = "拼配";
		e[1848] = "Clean";
		e[1849] = "乾淨";
		e[1856] = "Error connecting to {0}!";
		e[1857] = "连接至 {0} 出错!";
		e[1858] = "First crack prediction";
		e[1859] = "一爆預測";
		e[1862] = "Before and after";
		e[1863] = "之前和之後";
		e[1864] = "Dutch Master Roaster PLC";
		e[1865] = "Dutch Master Roaster PLC";
		e[1866] = "Date format";
		e[1867] = "日期格式";
		e[1870] = "Marked as";
		e[1871] = "標記為";
		e[1880] = "SYNCED";
		e[1881] = "已同步";
		e[1882] = "Defines the reference size used to proportionally scale every section.";
		e[1883] = "定義用於按比例縮放每個部分的參考尺寸。";
		e[1886] = "Between batch time exceeded";
		e[1887] = "超過鍋間時間";
		e[1894] = "Error starting replay for {0}";
		e[1895] = "開始複製 {0} 出錯";
		e[1904] = "Env. temp.";
		e[1905] = "爐內溫度";
		e[1910] = "Zoom in/out roast chart";
		e[1911] = "放大/縮小烘焙圖表";
		e[1912] = "BellaTW PIDs";
		e[1913] = "台灣 Bella（PID 系列）";
		e[1914] = "Ctrl+3";
		e[1915] = "Ctrl+3";
		e[1918] = "Smart features";
		e[1919] = "智慧功能";
		e[1920] = "Enable the use of alerts to get informed about specific events";
		e[1921] = "啟用警示功能以獲取特定事件的通知";
		e[1928] = "MANUAL BLEND";
		e[1929] = "手動拼配";
		e[1932] = "Kirsch+Mausser PLC";
		e[1933] = "Kirsch+Mausser PLC";
		e[1934] = "Width";
		e[1935] = "寬";
		e[1936] = "Customize comments";
		e[1937] = "自定義備註";
		e[1942] = "From";
		e[1943] = "由";
		e[1944] = "Between batch protocol";
		e[1945] = "鍋間流程";
		e[1948] = "Not used";
		e[1949] = "未使用";
		e[1950] = new StringBuilder()
				.append("Use it to reproduce profiles recorded with slider controls. ")
				.append("You can always take charge at any moment by turning the replay off.")
				.toString();
		e[1951] = "使用此功能，複製以滑桿控制記錄的曲線檔案。您可以關閉複製，隨時掌控情況。";
		e[1956] = "Changes to this setting only take effect after restarting the application.";
		e[1957] = "更改設置在重啟應用後生效。";
		e[1958] = "Comments to show and to be added (by reference and current roast)";
		e[1959] = "要顯示和增加的備註 (透過參考和目前的烘焙)";
		e[1966] = "Charts axes";
		e[1967] = "坐標軸";
		e[1970] = "Field captions";
		e[1971] = "欄位標題";
		e[1980] = "Collapse";
		e[1981] = "收起";
		e[1984] = "Offset";
		e[1985] = "補償";
		e[1986] = "Presenting the two-columns pre-roast layout";
		e[1987] = "呈現兩欄預先烘焙版面配置";
		e[1990] = "Goals";
		e[1991] = "烘焙目標";
		e[1992] = "Typhoon PLC";
		e[1993] = "Typhoon PLC";
		e[1998] = "Last synced: {0}";
		e[1999] = "最近同步: {0}";
		e[2002] = "Syncing ...";
		e[2003] = "同步中......";
		e[2006] = "Display triggered alerts with in-app notifications";
		e[2007] = "以應用程式內通知顯示觸發的警示";
		e[2012] = "Tasks";
		e[2013] = "任務列表";
		e[2016] = "Start weight";
		e[2017] = "開始重量";
		e[2020] = "Adjust the alert volume if it should be different from your system.";
		e[2021] = "如果警示音量應與您的系統音量不同，請在此調整。";
		e[2024] = "Alerts volume";
		e[2025] = "警示音量";
		e[2028] = "Try again";
		e[2029] = "請重試";
		e[2030] = "Unknown host: {0}";
		e[2031] = "未知主機: {0}";
		e[2034] = "Moisture";
		e[2035] = "含水率";
		e[2038] = "Profile";
		e[2039] = "曲線檔案";
		e[2042] = new StringBuilder()
				.append("Say goodbye to the old RI4 “Measurement values” window, ")
				.append("where your curve values were displayed every 30 seconds.\n\n")
				.append("In RI5, the power is in your hands: get axis values ")
				.append("of your chart by simply using mouse coordinates for insights ")
				.append("on potential trajectories, while also discovering current curves ")
				.append("values and deviations from those of your reference curve.").toString();
		e[2043] = new StringBuilder()
				.append("揮別舊的 RI4「測量值」視窗，這個視窗每 30 秒才會顯示一次曲線值。\n\n")
				.append("而在 RI5，此權力掌握在您的手中：只要使用滑鼠座標即可取得圖表軸值，")
				.append("深入瞭解潛在軌跡，同時找出目前曲線值以及與參考曲線之間的偏差。").toString();
		e[2048] = "Print roast label";
		e[2049] = "列印烘焙標籤";
		e[2050] = "Loading machine preferences ...";
		e[2051] = "載入烘焙機偏好設定...";
		e[2052] = "Probat PLC";
		e[2053] = "Probat PLC";
		e[2060] = "Bean";
		e[2061] = "咖啡豆";
		e[2062] = "Inlet temp.";
		e[2063] = "進風溫";
		e[2072] = "Range";
		e[2073] = "範疇";
		e[2080] = "Error saving preferences";
		e[2081] = "保存偏好設定出錯";
		e[2084] = "_Preferences";
		e[2085] = "_偏好设定";
		e[2090] = new StringBuilder()
				.append("By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?")
				.toString();
		e[2091] = "若登出，個人數據如用戶信息及所選定的烘焙機將被清除！您確定繼續該操作嗎？";
		e[2096] = "Ctrl+1";
		e[2097] = "Ctrl+1";
		e[2100] = "Floating-point (32-bit)";
		e[2101] = "Floating-point (32-bit)";
		e[2104] = "Drum temp.";
		e[2105] = "滾筒溫度";
		e[2114] = "Rate of Rise (RoR)";
		e[2115] = "升溫率 (RoR)";
		e[2116] = new StringBuilder()
				.append("Temperature drop required to trigger these events. ")
				.append("To detect the start the threshold has to be reached within 30 seconds, ")
				.append("for the end within 5 seconds.").toString();
		e[2117] = "溫度下降為自動檢測開始或結束的必要條件。點擊開始後，請在30秒內打開豆倉隔板完成下豆；烘焙結束後請在5秒內完成操作。";
		e[2118] = "Online help";
		e[2119] = "在線幫助";
		e[2120] = "Get informed about new software updates and notifications from the Pelviria team.";
		e[2121] = "獲取有關新軟體更新和 Pelviria 團隊通知的資訊。";
		e[2130] = "Temperature unit";
		e[2131] = "溫度單位";
		e[2132] = "Flick possibility detected";
		e[2133] = "檢測到「RoR 曲線反彈」的可能";
		e[2134] = "Time expression";
		e[2135] = "時間間隔";
		e[2140] = new StringBuilder()
				.append("The preferences file could not be read.\n")
				.append("The default preferences have been restored.").toString();
		e[2141] = new StringBuilder()
				.append("無法讀取偏好設定檔案。\n已重新保存預設偏好設定。").toString();
		e[2144] = new StringBuilder()
				.append("View, edit or delete comments during warm-up, ")
				.append("pre-roast or throughout the roast.").toString();
		e[2145] = "在預熱、預先烘焙或整個烘焙過程中查看、編輯或刪除備註。";
		e[2148] = "Alert for";
		e[2149] = "警示條件";
		e[2152] = "Y-axis";
		e[2153] = "Y-軸";
		e[2160] = "Unknown host!";
		e[2161] = "未知主机！";
		e[2168] = "Detecting start ...";
		e[2169] = "檢測開始......";
		e[2170] = "Smart detection";
		e[2171] = "智能檢測";
		e[2172] = "Gas control";
		e[2173] = "火力控制";
		e[2178] = new StringBuilder()
				.append("Drag and drop items from the left side onto the ")
				.append("template to configure your label for printing. Sections with ")
				.append("subdivisions (e.g. B.1, B.2, B.3) will automatically fill ")
				.append("in empty space should they contain less than the maximum ")
				.append("amount of information. Empty sections will be ignored ")
				.append("and not use any space on the label.").toString();
		e[2179] = new StringBuilder()
				.append("將左側的項目拖放到模板上，以配置要打印的標籤。")
				.append("如果一個部分包含的信息少於最大允許的數量，那麼其子部分")
				.append("（例如B.1，B.2，B.3等）將會自動填充空白區域。")
				.append("如果一個部分為空，則不會在標籤上使用該部分的空間。")
				.toString();
		e[2180] = "Total blend weight";
		e[2181] = "拼配總重量";
		e[2186] = "Recommended";
		e[2187] = "推薦模式";
		e[2190] = "Statistics";
		e[2191] = "烘焙數據";
		e[2198] = "Open";
		e[2199] = "開放";
		e[2202] = "Show separator";
		e[2203] = "顯示分隔符";
		e[2208] = "Error loading Phidget driver!";
		e[2209] = "載入Phidgets驅動器出錯！";
		e[2214] = "End weight is greater than start weight!";
		e[2215] = "結束重量超過開始重量！";
		e[2218] = "To start your roast, please select a lot for every component";
		e[2219] = "請選擇拼配豆對應的「生豆批次」後開始烘焙";
		e[2220] = "Green lots";
		e[2221] = "生豆批次";
		e[2222] = "Before you can start roasting, you must select a machine and the measurements you want to be displayed.";
		e[2223] = "在開始烘焙之前，您必須選擇一台烘焙機和您想要顯示的烘焙參數。";
		e[2224] = "Marks Color change, First crack and Second crack based on your roasting profile’s bean temperature.";
		e[2225] = "根據烘焙曲線檔案參照的豆溫來標記顏色變化、一爆和二爆。";
		e[2226] = new StringBuilder()
				.append("When you assign a roast as a reference, ")
				.append("you will see information like statistics, goals, comments and more.")
				.toString();
		e[2227] = "將烘焙設置為參照曲線後，您將會看到對應的烘焙數據，目標，備註以及更多相關信息。";
		e[2228] = "Synchronize";
		e[2229] = "同步數據";
		e[2230] = new StringBuilder()
				.append("Directly from RI, open your Preferences and reorder ")
				.append("your machine measurements via drag and drop.\n\n")
				.append("This step towards customization is required for another ")
				.append("improvement coming out soon: organizing your ")
				.append("measurements hierarchically and in one or two columns. ")
				.append("You’ll decide, based on your needs.").toString();
		e[2231] = new StringBuilder()
				.append("直接從 RI 打開您的偏好設定，並運用拖放重新排列機器測量。\n\n")
				.append("即將推出的另一項改良功能也需要這個自訂步驟：")
				.append("將您的測量按層級整理，分類為一欄或兩欄。")
				.append("根據自己的需求做決定。").toString();
		e[2232] = "Stop bits";
		e[2233] = "Stop bits";
		e[2234] = "Close";
		e[2235] = "關閉";
		e[2236] = "Start of roast";
		e[2237] = "烘焙開始";
		e[2240] = "Synchronization pending";
		e[2241] = "等待同步";
		e[2242] = "Open keyboard shortcuts";
		e[2243] = "開啟鍵盤快捷鍵";
		e[2244] = "MCR Series (data port on control panel)";
		e[2245] = "MCR 系列（控制面板上有數據接口）";
		e[2246] = "Burner temp.";
		e[2247] = "燃煙器溫度";
		e[2258] = "Remember credentials";
		e[2259] = "記住用戶信息";
		e[2260] = "Detach sidebar";
		e[2261] = "分離側欄";
		e[2262] = "Only profiles that match the selected roasts are displayed.";
		e[2263] = "僅顯示與所選烘焙相符的檔案。";
		e[2264] = "Error setting up measurement source: {0}";
		e[2265] = "設置參數來源出錯: {0}";
		e[2268] = "Increase gas control by 1%";
		e[2269] = "提升火力控制 1%";
		e[2274] = "One-off task";
		e[2275] = "一次性任務";
		e[2278] = "Print selected blend label";
		e[2279] = "列印選定的拼配標籤";
		e[2280] = "Cancel";
		e[2281] = "取消";
		e[2282] = "With {0} this version will be disabled!";
		e[2283] = "由於{0}此版本將不再可用！";
		e[2284] = new StringBuilder()
				.append("The first crack prediction needs to be enabled for the flick ")
				.append("prediction to work. The flick prediction appears ~2 minutes ")
				.append("before first crack.").toString();
		e[2285] = new StringBuilder().append("需要啟用一爆預測，才能執行 RoR 曲線反彈預測。")
				.append("RoR 曲線反彈預測會在一爆前約 2 分鐘出現。").toString();
		e[2286] = "Print blend label";
		e[2287] = "列印拼配標籤";
		e[2288] = "Ctrl+2";
		e[2289] = "Ctrl+2";
		e[2290] = "Toggle slider controls (right)";
		e[2291] = "切換滑桿控制 (右)";
		e[2292] = "Stop";
		e[2293] = "停止";
		e[2300] = "After";
		e[2301] = "之後";
		e[2302] = new StringBuilder()
				.append("Some measurements below cannot be set up because there are no ")
				.append("defined connectors matching their units (under 'Configuration').")
				.toString();
		e[2303] = "由於在「配置」下沒有定義符合其單位的連接器，因此無法設定下方的某些測量值。";
		e[2304] = "Register exhaust temp.";
		e[2305] = "記錄排風溫";
		e[2310] = "Events";
		e[2311] = "烘焙事件";
		e[2314] = "Login";
		e[2315] = "登入";
		e[2322] = new StringBuilder()
				.append("The roasting data has been copied to the system clipboard! ")
				.append("Save it to a file to preserve it.").toString();
		e[2323] = "烘焙數據已抄寫至系統剪貼板！請保存文檔。";
		e[2328] = "Submit a support ticket";
		e[2329] = "提交支援申請";
		e[2330] = "Instructions";
		e[2331] = "說明指引";
		e[2332] = "Print";
		e[2333] = "打印";
		e[2334] = "Switch to system print dialogue";
		e[2335] = "前往系統打印機界面";
		e[2338] = "Do you want to abort this roast and discard all recorded data?";
		e[2339] = "確定中止該烘焙並放棄已記錄的數據嗎？";
		e[2340] = "Fatal error";
		e[2341] = "嚴重出錯";
		e[2342] = new StringBuilder()
				.append("One or more comments are out of the time ")
				.append("range and will be removed if you don't adjust their times ")
				.append("in the comments window!\n")
				.append("Or do you want to proceed and drop them?").toString();
		e[2343] = new StringBuilder()
				.append("有一個或多個備註超出時間範圍，若不調整備註時間，該備註將被移除！\n")
				.append("如繼續該操作，您確定放棄備註嗎？").toString();
		e[2356] = "Sound alert";
		e[2357] = "聲音警示";
		e[2360] = "Events and comments";
		e[2361] = "烘焙事件和備註";
		e[2368] = "Create blend";
		e[2369] = "建立拼配";
		e[2370] = "Got it! Don't show again on the next initialization";
		e[2371] = "了解！下次初始化時不會再顯示";
		e[2372] = "Triggered when increasing and decreasing";
		e[2373] = "在增加和減少時觸發";
		e[2376] = "Noise smoothing";
		e[2377] = "降噪模式";
		e[2378] = "Your account has been put on hold!";
		e[2379] = "您的賬戶已被暫停使用！";
		e[2392] = "Roast volume";
		e[2393] = "烘焙量";
		e[2394] = "Start roasting (twice to force start)";
		e[2395] = "開始烘焙 (兩次強制開始)";
		e[2396] = "Between batch timer";
		e[2397] = "鍋間計時器";
		e[2400] = "Template";
		e[2401] = "模板";
		e[2406] = "Start weight is larger than the machine's capacity!";
		e[2407] = "開始重量超過烘焙機容量上限！";
		e[2410] = "Restart between batch protocol";
		e[2411] = "重啟鍋間流程";
		e[2414] = "Blend “{0}” cannot be created: {1}";
		e[2415] = "無法建立拼配「{0}」：{1}";
		e[2418] = "_Links";
		e[2419] = "_鏈接";
		e[2420] = "Reset to default";
		e[2421] = "恢復默認設置";
		e[2422] = "Subject";
		e[2423] = "主題";
		e[2426] = new StringBuilder()
				.append("This roast seems to have run past the set time!")
				.append(" You may want to stop roasting.").toString();
		e[2427] = new StringBuilder().append("本次烘焙似乎已超過設定時間！")
				.append("您可能需要停止烘焙。").toString();
		e[2436] = "Increase/decrease gas control (during roasting)";
		e[2437] = "火力控制加火 / 減火 (烘焙進行時)";
		e[2440] = "Landscape";
		e[2441] = "横向显示";
		e[2442] = "Proaster PIDs (Autonics TK4S)";
		e[2443] = "Proaster PIDs (Autonics TK4S)";
		e[2444] = "Lowest temperature";
		e[2445] = "最低溫度";
		e[2446] = "Database";
		e[2447] = "Database";
		e[2448] = "Parameters";
		e[2449] = "烘焙參數";
		e[2452] = "ACTIVE";
		e[2453] = "進行中";
		e[2454] = "Top";
		e[2455] = "置頂";
		e[2456] = "Increase/decrease slider values";
		e[2457] = "增加/減少滑桿數值";
		e[2458] = "Value";
		e[2459] = "價值";
		e[2460] = "Exhaust";
		e[2461] = "排風";
		e[2462] = "Analysis";
		e[2463] = "分析";
		e[2476] = new StringBuilder().append("Enabled measurement curves and the between batch ")
				.append("timer will be displayed when a roast is finished ")
				.append("and before a new roast starts.").toString();
		e[2477] = "在兩個鍋次之間（一鍋烘焙結束到下一鍋烘焙開始之前），智能烘焙應用界面會顯示烘焙曲線以及鍋間計時情況。";
		e[2478] = "Measurement readouts";
		e[2479] = "測量讀數";
		e[2480] = "Type";
		e[2481] = "類型";
		e[2484] = "A new powerful AI tool: the Tracking Assistant";
		e[2485] = "全新的強大人工智慧工具：追蹤助理";
		e[2490] = "Error updating task:";
		e[2491] = "更新任務出錯：";
		e[2498] = "Airflow control";
		e[2499] = "風門控制";
		e[2500] = "Enhanced feature: Customizable alerts";
		e[2501] = "增強功能：可自訂警示";
		e[2504] = "Discard";
		e[2505] = "关闭";
		e[2506] = "No QR-Code";
		e[2507] = "沒有二維碼";
		e[2520] = "Drying";
		e[2521] = "脫水";
		e[2524] = "Bending RI to your needs: Detachable Sidebars";
		e[2525] = "根據您的需求調整 RI：可分離的側欄";
		e[2538] = "There is no matching blend profile for the selected roasts.";
		e[2539] = "沒有與所選烘焙相符的拼配檔案。";
		e[2540] = "System";
		e[2541] = "系統";
		e[2544] = "Dismiss";
		e[2545] = "關閉";
		e[2546] = "Keyboard shortcuts: more efficient and memorable";
		e[2547] = "鍵盤快捷鍵：更有效好記";
		e[2550] = new StringBuilder()
				.append("Changes from the web platform (deletions or rollbacks) ")
				.append("have been applied, and no blends remain.").toString();
		e[2551] = "已套用來自網路平台的變更（刪除或還原），且沒有剩餘的拼配。";
		e[2552] = new StringBuilder()
				.append("RI always aims to keep its users informed about ")
				.append("what is going on. And while most events are relevant, ")
				.append("many should be communicated to users without the need ")
				.append("for them to react.\n\n")
				.append("That is why in RI 5 we implemented \"In-app notifications\": ")
				.append("key event information without disruption.").toString();
		e[2553] = new StringBuilder()
				.append("RI 始終致力於讓使用者了解最新情況。")
				.append("雖然大多數事件都是相關的，但許多事件應該在不需使用者做出反應的")
				.append("情況下傳達給他們。\n\n")
				.append("因此，我們在 RI 5 中實作了「應用程式內通知」：")
				.append("在不造成干擾的情況下提供關鍵事件資訊。").toString();
		e[2556] = "Value must be between {0} and {1}";
		e[2557] = "值必須介於 {0} 和 {1} 之間";
		e[2560] = "Display “Between batch” curves and timer during pre- and post-roast";
		e[2561] = "在烘焙結束到下一鍋烘焙開始前，開啟「鍋次間隔」期間的曲線和計時器";
		e[2564] = "Blends download sync failed";
		e[2565] = "拼配下載同步失敗";
		e[2570] = "Waiting for the hopper to be opened!";
		e[2571] = "等待打開隔板！";
		e[2574] = "Reference information";
		e[2575] = "參考資訊";
		e[2576] = "User does not belong to any group!";
		e[2577] = "使用者不屬於任何群組！";
		e[2578] = "Show alerts log";
		e[2579] = "顯示警示日誌";
		e[2582] = new StringBuilder()
				.append("If you need to continue using the legacy login method, where credentials ")
				.append("are entered directly in the application, you can do so only until ")
				.append("{0,date,medium}. After that, the browser login method will be the only option available.")
				.toString();
		e[2583] = new StringBuilder()
				.append("如果您需要繼續使用傳統登入方式，即直接在應用程式中輸入憑證，")
				.append("您只能在 {0,date,medium} 之前這樣做。之後，瀏覽器登入方式將是唯一可用的選項。")
				.toString();
		e[2584] = "+{0} day";
		e[2585] = new String[] {"+{0} 天"};
		e[2588] = "Rate of Rise";
		e[2589] = "升溫率RoR";
		e[2596] = "Back";
		e[2597] = "返回";
		e[2600] = "The blend could not be created";
		e[2601] = "無法建立該拼配";
		e[2602] = new StringBuilder()
				.append("Use the Replay button to replicate a roast by ")
				.append("following the profile’s slider control changes. This ")
				.append("feature resets the slider controls to the starting ")
				.append("setting of a profile at the end of the roast cycle ")
				.append("after the selected delay.").toString();
		e[2603] = new StringBuilder()
				.append("使用「複製」按鈕，通過跟隨曲線控制滑桿的變化來複製一次烘焙過程。")
				.append("該功能將在選擇的延遲結束烘焙週期後將滑桿控制項重新設定為曲線檔案的起始設定。")
				.toString();
		e[2604] = "Lilla PLC";
		e[2605] = "Lilla PLC";
		e[2606] = "Between batch protocols of up to 15 minutes can be recorded.";
		e[2607] = "應用可記錄長達 15 分鐘的鍋間流程數據。";
		e[2616] = new StringBuilder().append("We continue adding ways to customise RI to ")
				.append("your needs:\n")
				.append("• Drag to adjust the width of the Right Sidebar.\n")
				.append("• Drag to resize the division between readouts & ")
				.append("the reference box, allowing you to visualize & scroll ")
				.append("through all reference comments at once.\n")
				.append("• Plus, on small screens, enable a condensed readouts ")
				.append("layout (Preferences > Interface > Measurement Readouts).")
				.toString();
		e[2617] = new StringBuilder().append("我們持續增加客製化 RI 的方法以符合您的需求：\n")
				.append("• 拖曳以調整右側邊欄的寬度。\n")
				.append("• 拖曳以調整讀數與參考框之間的分隔，讓您能一次性檢視與滾動所有參考備註。\n")
				.append("• 此外，在小螢幕上，啟用精簡讀數版面配置（偏好設定 > 介面 > 測量讀數）。")
				.toString();
		e[2620] = "Your production is up to date";
		e[2621] = "您的製作已是最新版本";
		e[2624] = "Auto-start ready";
		e[2625] = "準備自動開始";
		e[2626] = "Login with browser";
		e[2627] = "使用瀏覽器登入";
		e[2634] = "Keyboard\u0004Space";
		e[2635] = "空格";
		e[2636] = "Final score";
		e[2637] = "最終得分";
		e[2638] = "Daily";
		e[2639] = "每日";
		e[2640] = "Fetching and verifying data from server…";
		e[2641] = "正在從伺服器擷取並驗證資料…";
		e[2642] = "Duration";
		e[2643] = "持續時間";
		e[2644] = "Value must not be blank and must be between {0} and {1} characters long";
		e[2645] = "值不得為空白，且長度必須介於 {0} 和 {1} 個字元之間";
		e[2648] = "Manage";
		e[2649] = "管理";
		e[2652] = "Interface";
		e[2653] = "介面";
		e[2654] = "Interface Tour";
		e[2655] = "介面導覽";
		e[2658] = "Development";
		e[2659] = "发展阶段";
		e[2660] = "Open in browser";
		e[2661] = "在瀏覽器中打開";
		e[2668] = "A gradually more robust Between Batch Protocol!";
		e[2669] = "逐步更穩健的鍋間流程！";
		e[2670] = "Error saving alarms";
		e[2671] = "儲存警示時發生錯誤";
		e[2676] = "Warning";
		e[2677] = "警告";
		e[2678] = "Mark with a comment";
		e[2679] = "標記並留下備註";
		e[2684] = "Since only up to {0} minutes of between batch data can be saved, you can restart the recording from scratch at any time.";
		e[2685] = "由於最多只能儲存 {0} 分鐘的鍋間數據，您可以隨時重新開始記錄。";
		e[2686] = "Upper drum speed limit";
		e[2687] = "滾筒轉速上限值";
		e[2696] = new StringBuilder().append("While diligent workflows may require one to have ")
				.append("all pre-blend profiles defined in C-SAR, ")
				.append("with specific ratios set for each of the green inventory ")
				.append("components, they also require some degree of flexibility.\n\n")
				.append("In RI5, when using pre-blend profiles, the “Next roast” ")
				.append("values will be pre-filled but users will be able to adjust them ")
				.append("if necessary.").toString();
		e[2697] = new StringBuilder()
				.append("雖然細致的工作流程可能需要在 C-SAR 定義所有預先拼配曲線檔案，")
				.append("並為每種生豆庫存拼配豆設定特定比率，但這也需要一定程度的靈活性。\n\n")
				.append("在 RI5 使用預先拼配曲線檔案時，系統會預先填入「下次烘焙」的值，")
				.append("但使用者可以在需要時調整這些值。").toString();
		e[2698] = new StringBuilder()
				.append("Once measurements are added to the list below, you can enable, ")
				.append("configure, and rearrange them in your desired order using drag ")
				.append("and drop.").toString();
		e[2699] = "將測量值新增到下方列表後，您可以使用拖放功能啟用、設定並將它們重新排列成您想要的順序。";
		e[2700] = "Next roast";
		e[2701] = "接下來烘焙";
		e[2704] = new StringBuilder()
				.append("Your current application version ({0}) is lower ")
				.append("than the minimum required version ({1})!\n")
				.append("Please install an update from {2}!").toString();
		e[2705] = "當前應用版本 ({0}) 過低，最低要求為 ({1})!\n請前往{2} 安裝並更新！";
		e[2710] = "Configure";
		e[2711] = "配置";
		e[2714] = "Confirm end of roast";
		e[2715] = "確認烘焙結束";
		e[2716] = new StringBuilder()
				.append("Add and configure new connectors here. ")
				.append("Assign your connectors to measurements under the “Measurements” tab.").toString();
		e[2717] = "在此新增並設定新的連接器。在「烘焙參數」分頁下將您的連接器指派給測量值。";
		e[2718] = "Roast playerbar";
		e[2719] = "烘焙師工具列";
		e[2720] = "The blend “{0}” was created and uploaded to our servers";
		e[2721] = "拼配「{0}」已建立並上傳至我們的伺服器";
		e[2722] = "Expand";
		e[2723] = "展開";
		e[2724] = "Weight loss";
		e[2725] = "失重率";
		e[2726] = "Chart";
		e[2727] = "圖表";
		e[2738] = "Dismiss a triggered alert";
		e[2739] = "關閉已觸發的警示";
		e[2746] = "Voltage divider (All models since 2018)";
		e[2747] = "Voltage divider (2018年後的所有型號)";
		e[2748] = "Username";
		e[2749] = "用戶名";
		e[2752] = "Start time";
		e[2753] = "開始时间";
		e[2760] = "Show control sliders";
		e[2761] = "顯示控制滑桿";
		e[2762] = new StringBuilder()
				.append("Your log files will be automatically attached ")
				.append("to provide additional technical information ")
				.append("related directly to your feedback.").toString();
		e[2763] = "默認記錄文檔為附件，提供相關信息以供技術診斷。";
		e[2764] = new StringBuilder()
				.append("The measurement readouts are vital to control the ")
				.append("conditions of your roast. Enable your measurement ")
				.append("readouts, define their size and rearrange them to ")
				.append("match your needs in the program's Preferences.").toString();
		e[2765] = "測量讀數對於控制您的烘焙條件至關重要。在程式的「偏好設定」中啟用您的測量讀數，定義其大小並重新排列以符合您的需求。";
		e[2770] = "Tooltips that provide information about the usage and behaviour of certain tools.";
		e[2771] = "提供特定工具的用法和行為資訊的工具提示。";
		e[2774] = "About Rate of Rise (RoR)";
		e[2775] = "關於升溫率 (RoR)";
		e[2776] = "Decimal with 2 digits (16-bit)";
		e[2777] = "Decimal with 2 digits (16-bit)";
		e[2778] = "Green coffee";
		e[2779] = "咖啡生豆";
		e[2786] = "Curve analyzer";
		e[2787] = "曲線分析";
		e[2792] = "Portrait";
		e[2793] = "纵向显示";
		e[2794] = "Please select a machine first!";
		e[2795] = "請選擇烘焙機！";
		e[2798] = "your operating system";
		e[2799] = "您的控制系統";
		e[2802] = new StringBuilder()
				.append("Note: all data is stored locally on your ")
				.append("computer and will be uploaded the next time ")
				.append("you log on and are connected to the internet.").toString();
		e[2803] = "敬請留意：所有保存在本地的數據將於下次登錄並連接至網絡後上傳到雲端平台。";
		e[2804] = new StringBuilder()
				.append("One of the essential parts of Roasting Intelligence:")
				.append("\n\n")
				.append("• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n")
				.append("• Turn any enabled Smart assistant On or Off.\n")
				.append("• Observe your roast KPIs like duration, development, between batch timer, and more.")
				.toString();
		e[2805] = new StringBuilder()
				.append("Roasting Intelligence 的重要部分有：\n\n")
				.append("• 使用開始、中止、停止和上傳命令按鈕控制烘焙進度。\n")
				.append("• 打開或關閉任何已啟用的智慧助理。\n")
				.append("• 觀察烘焙關鍵績效指標，如持續時間、發展、鍋間計時器等。")
				.toString();
		e[2806] = "Register burner temp.";
		e[2807] = "Register burner temp.";
		e[2812] = "Loring PLC";
		e[2813] = "Loring PLC";
		e[2814] = "Waiting for login at {0} ...";
		e[2815] = "正在等待在 {0} 登入…";
		e[2818] = "Roast value 1 / 2";
		e[2819] = "烘焙色值 1 / 2";
		e[2820] = "You don’t have a roast assigned as the reference for the selected profile.";
		e[2821] = "您沒有為選定的曲線檔案設置參照曲線。";
		e[2822] = "+- (Numpad)";
		e[2823] = "+- (數字鍵)";
		e[2824] = "Upper gas limit";
		e[2825] = "火力值上限";
		e[2828] = "Keyboard\u0004Meta";
		e[2829] = "中繼";
		e[2830] = "Username and password required!";
		e[2831] = "需要用戶名及密碼！";
		e[2832] = new StringBuilder().append("Be notified when production, maintenance, ")
				.append("safety, and other tasks are due.").toString();
		e[2833] = "在生產、維護、安全和其他任務到期時收到通知。";
		e[2836] = "Transducer 6 wc (IR-12 with natural gas)";
		e[2837] = "Transducer 6 wc (IR-12 天然氣版)";
		e[2838] = "Register bean temp.";
		e[2839] = "記錄豆溫";
		e[2846] = "Find help on how to install the driver here: {0}";
		e[2847] = "如需查找關於驅動安裝的幫助信息，請點擊此處：{0}";
		e[2860] = "Height";
		e[2861] = "高";
		e[2862] = "One more step in customisation: RI Right Sidebar";
		e[2863] = "客製化的又一步：RI 右側邊欄";
		e[2866] = "Encoding";
		e[2867] = "Encoding";
		e[2872] = "Prediction:";
		e[2873] = "預測：";
		e[2874] = "Show blends";
		e[2875] = "顯示拼配";
		e[2876] = "Select source ...";
		e[2877] = "選取來源...";
		e[2878] = "Atilla Gold Plus PLC";
		e[2879] = "Atilla Gold Plus PLC";
		e[2880] = "Error loading native library!";
		e[2881] = "載入本地類庫出錯！";
		e[2886] = "Cmd+1";
		e[2887] = "Cmd+1";
		e[2888] = "Cmd+2";
		e[2889] = "Cmd+2";
		e[2890] = "Select a format";
		e[2891] = "選擇一個格式";
		e[2900] = "Comment at:";
		e[2901] = "備註時間：";
		e[2906] = "To blend";
		e[2907] = "待拼配";
		e[2908] = "Error setting up measurement source";
		e[2909] = "設置參數來源出錯";
		e[2912] = "Submit";
		e[2913] = "提交";
		e[2918] = "Alert feedback";
		e[2919] = "警示回饋";
		e[2926] = "No sound selected (muted)";
		e[2927] = "未選取聲音 (靜音)";
		e[2928] = "Select color";
		e[2929] = "選擇顏色";
		e[2930] = "Lot not available";
		e[2931] = "該批次不可用";
		e[2932] = new StringBuilder().append("Value must not be null or blank, and must be ")
				.append("between {0} and {1} characters long").toString();
		e[2933] = "值不得為 null 或空白，且長度必須介於 {0} 和 {1} 個字元之間";
		e[2934] = "Authentication failed!";
		e[2935] = "驗證失敗！";
		e[2936] = "Latest production cupping";
		e[2937] = "最近杯測";
		e[2938] = "Curve";
		e[2939] = "烘焙曲線";
		e[2940] = "Lower fan speed limit";
		e[2941] = "風扇轉速下限值";
		e[2942] = "Adjust your interface using RI's dividers";
		e[2943] = "使用 RI 的分隔線調整您的介面";
		e[2944] = "blend";
		e[2945] = new String[] {"拼配"};
		e[2948] = new StringBuilder()
				.append("We have recently attempted to contact your business regarding your Pelviria ")
				.append("account multiple times, but have yet to receive a reply. Please contact ")
				.append("{0} for assistance in quickly regaining access to your account. ")
				.append("If you are reading this message outside US business hours ")
				.append("(7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) ")
				.append("please copy {1} in your email to our accounting department.").toString();
		e[2949] = new StringBuilder().append("我們最近已嘗試多次就您的 Pelviria 賬單與貴公司聯繫，")
				.append("但尚未收到回复。 請聯絡 {0} ，盡快為您恢復帳戶的訪問權限。")
				.append("如需於美國辦公時間 (7:00 am-5:00 pm PST) 或歐洲辦公時間 ")
				.append("(8:00 am-6:00 pm CET) 之外聯繫我們，請複製 {1} 內容，")
				.append("並電郵發送至我們的會計部門 。").toString();
		e[2952] = "Slave Id inlet temp.";
		e[2953] = "Slave Id 進風溫度";
		e[2954] = new StringBuilder()
				.append("Configure at least one channel to start roasting!\n")
				.append("Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.")
				.toString();
		e[2955] = new StringBuilder().append("請完成頻道設置後開始烘焙。 \n")
				.append("打開 “偏好設定 －> 烘焙機”，選取探針類型、曲線名稱並開啟可見。")
				.toString();
		e[2960] = "Keyboard\u0004Alt";
		e[2961] = "替代";
		e[2962] = "Measurement setup";
		e[2963] = "測量設定";
		e[2968] = "Text comment";
		e[2969] = "文字備註";
		e[2972] = "An instance of this program is already running. Please close that first.";
		e[2973] = "該程序正在運行中，請先將其關閉。";
		e[2974] = "Decrease gas control by 1%";
		e[2975] = "降低火力控制 1%";
		e[2976] = new StringBuilder()
				.append("Your pre-roast screen is now more efficient: whether you roast using ")
				.append("“Between Batch Protocols” or not, you can now visualize key information ")
				.append("on sizable areas on each side of the screen.\n\n")
				.append("Also, you no longer need to choose between key information and your ")
				.append("reference curve chart: open it on a separate dialog, enlarge and ")
				.append("analyze it in close detail.").toString();
		e[2977] = new StringBuilder()
				.append("您的預先烘焙畫面現在更有效率：無論是否使用「鍋次間隔流程」烘焙，")
				.append("您現在都可以在畫面兩側的大區域呈現關鍵資訊視覺圖。\n\n")
				.append("此外，您也不再需要選擇關鍵資訊和參考曲線圖表：")
				.append("在單獨的對話方塊開啟，然後放大並仔細分析。").toString();
		e[2978] = "Phidgets only";
		e[2979] = "僅限 Phidg\u200b\u200bets 驅動";
		e[2980] = "Access to group denied! Missing or invalid permissions.";
		e[2981] = "群組存取遭拒！缺少或權限無效。";
		e[2982] = "Select all";
		e[2983] = "全選";
		e[2984] = "QR-Code";
		e[2985] = "二維碼";
		e[2986] = "Machine measurement readouts: a customization boost";
		e[2987] = "烘焙機測量讀數：客製化功能提升";
		e[2992] = "Coffee-Tech PLC";
		e[2993] = "Coffee-Tech PLC";
		e[2994] = "Reference roast";
		e[2995] = "參照烘焙";
		e[2998] = "Auto-mark development events (only based on bean temperature available)";
		e[2999] = "自動標記烘焙發展事件（僅適用於豆溫可用時）";
		e[3006] = new StringBuilder()
				.append("Do you edit your roasted batches while the next batch ")
				.append("is in its drying phase? Is your screen rather small and ")
				.append("in need of decluttering? Or do you work with two screens ")
				.append("and want to keep some sidebars visible at all times?\n\n")
				.append("RI has you covered with another stop towards customization! ")
				.append("Detach and reattach sidebars at any time.").toString();
		e[3007] = new StringBuilder()
				.append("當下一爐烘焙正在脫水階段時，您會編輯已完成的烘焙嗎？您的畫面是否")
				.append("太小，需要清除不需要的資訊嗎嗎？或者您使用雙螢幕工作，希望能隨時")
				.append("看見某些側欄？\n\n")
				.append("RI 為您提供另一個自訂方法！隨時分離和附加側欄。").toString();
		e[3010] = "At the top";
		e[3011] = "上方";
		e[3014] = "Closed";
		e[3015] = "關閉";
		e[3016] = "Temp.";
		e[3017] = "溫度";
		e[3018] = "Giesen PLC";
		e[3019] = "Giesen PLC";
		e[3020] = "Machine\u0004None";
		e[3021] = "無";
		e[3022] = new StringBuilder()
				.append("The installed Phidgets driver ({0}) is older than the ")
				.append("minimum recommended version ({1})!").toString();
		e[3023] = "已安裝的 Phidgets 驅動程序 ({0}) 低於推薦的最低版本 ({1})！";
		e[3024] = "Weekly";
		e[3025] = "每週循環";
		e[3026] = "Set temperature";
		e[3027] = "設定溫度";
		e[3030] = "Reverse landscape";
		e[3031] = "反转横向显示";
		e[3032] = "Syncing data ...";
		e[3033] = "數據同步中......";
		e[3036] = new StringBuilder()
				.append("A roast is in progress! Do you really want to ")
				.append("close the application?").toString();
		e[3037] = "烘焙進行中！確定關閉應用嗎？";
		e[3040] = "Flick";
		e[3041] = "RoR 曲線反彈";
		e[3044] = new StringBuilder()
				.append("Remember: the minimum and maximum values of the RoR will ")
				.append("be affected by the “Time expression” setting found under ")
				.append("“Rate of Rise (RoR)”.").toString();
		e[3045] = "溫馨提示：RoR 的最大值和最小值會因為「時間間隔」的設置而所不同，您可以在「升溫率 (RoR)」下方查看詳情。";
		e[3046] = "Add airflow comment";
		e[3047] = "新增風門備註";
		e[3048] = "Keyboard\u0004Enter";
		e[3049] = "進入杯測";
		e[3050] = "Read the article “Isolating probes”.";
		e[3051] = "閱讀文章《如何將探針分離》。";
		e[3052] = "Configuration";
		e[3053] = "配置";
		e[3054] = "Click anywhere on the chart to add a comment.";
		e[3055] = "点击图表任意处，添加备注.";
		e[3056] = "Large";
		e[3057] = "大";
		e[3058] = "Max";
		e[3059] = "最大值";
		e[3060] = "Show created blends";
		e[3061] = "顯示已建立的拼配";
		e[3066] = "Drum pressure";
		e[3067] = "爐壓";
		e[3084] = "Condense measurement readouts layout space";
		e[3085] = "壓縮測量讀數版面空間";
		e[3090] = "Ready for timely and clear system notifications?";
		e[3091] = "準備好接收及時清晰的系統通知了嗎？";
		e[3094] = "Decimal with 1 digit (32-bit)";
		e[3095] = "Decimal with 1 digit (32-bit)";
		e[3096] = "Other temp.";
		e[3097] = "其它溫度";
		e[3098] = "Drying, Maillard, Development time";
		e[3099] = "脫水階段、梅納反應、發展時間";
		e[3100] = "Green inventory";
		e[3101] = "生豆庫存";
		e[3104] = "Value must be between {0} and {1} characters long";
		e[3105] = "值的長度必須介於 {0} 和 {1} 個字元之間";
		e[3110] = "Do you want to delete “{0}”?";
		e[3111] = "您要刪除「{0}」嗎？";
		e[3112] = "Anyone";
		e[3113] = "任何人";
		e[3116] = "Toggle assistant on/off";
		e[3117] = "開啟/關閉切換助理";
		e[3120] = "Save";
		e[3121] = "保存";
		e[3122] = "Connector setup";
		e[3123] = "連接器設定";
		e[3124] = "Production";
		e[3125] = "生產";
		e[3126] = "Diedrich Gas and Airflow (Phidgets)";
		e[3127] = "Diedrich Gas and Airflow (Phidgets)";
		e[3130] = new StringBuilder()
				.append("The time expression doesn’t affect the RoR calculation but only shows your ")
				.append("preferred measurement unit for temperature increments. E.g. 10 °C per 5 s ")
				.append("or 20°C per 10 s. Default value: 60 s.").toString();
		e[3131] = new StringBuilder()
				.append("時間間隔設置僅用於顯示您偏好的溫度增量計數單位，")
				.append("不會影響RoR 的計算，例如： 10 °C / 每5 秒或20°C / 每10 秒（系統默認的時間間隔為60 秒） 。")
				.toString();
		e[3136] = "Roast notes";
		e[3137] = "烘焙筆記";
		e[3144] = "Triggered when increasing";
		e[3145] = "在增加時觸發";
		e[3148] = "Abort roasting";
		e[3149] = "中止烘焙";
		e[3152] = new StringBuilder().append("If you need to reduce the RoR curve noise, ")
				.append("you can use this setting to apply a smoothing filter. ")
				.append("But first we recommend checking the link below for ")
				.append("troubleshooting related issues, like isolating the probes.")
				.toString();
		e[3153] = new StringBuilder().append("如需減少 RoR 曲線\"噪音\"，您可以選擇此模式，")
				.append("曲線看起來將更加平滑。完成設置前，建議您閱讀以下鏈接內容，")
				.append("查看如何排疑解難，例如\"怎樣分離探針，減少電流干擾\"。").toString();
		e[3154] = "Demo control (fake control doing nothing)";
		e[3155] = "演示控製 (無實際操作的虛擬控製)";
		e[3156] = new StringBuilder()
				.append("Double-check the information. Blends can only ")
				.append("be edited or deleted in the web platform.").toString();
		e[3157] = "請仔細檢查資訊。拼配只能在網路平台上編輯或刪除。";
		e[3160] = "Customize roast labels";
		e[3161] = "自訂烘焙標籤";
		e[3162] = "You can read our manual to learn more about the Rate of Rise:";
		e[3163] = "查看指引，瞭解更多 RoR 相關內容：";
		e[3164] = "Bean temperature and RoR prediction curves";
		e[3165] = "豆溫和 RoR 預測曲線";
		e[3166] = "Never";
		e[3167] = "永不";
		e[3170] = "Done";
		e[3171] = "完成";
		e[3174] = "Auto-start not ready";
		e[3175] = "自動開始未準備好";
		e[3176] = "Attach sidebar";
		e[3177] = "附加側欄";
		e[3178] = new StringBuilder()
				.append("Make your measurement readouts more compact with the ")
				.append("prominence each of them needs, based on your needs.\n\n")
				.append("Define their size, display their RoR side by side and ")
				.append("group or rearrange them in columns using their drag and ")
				.append("drop feature.").toString();
		e[3179] = new StringBuilder()
				.append("根據您的需求，讓您的測量讀數更加精簡，並突顯每個讀數的重要性。")
				.append("\n\n")
				.append("使用拖放功能定義其大小、並排顯示其升溫率，並將它們分組或重新排列在欄位中。")
				.toString();
		e[3182] = "Gas";
		e[3183] = "火力";
		e[3192] = "Error";
		e[3193] = "錯誤";
		e[3194] = new StringBuilder()
				.append("We suggest using the recommended (standard) RoR curve setting. ")
				.append("If you are experiencing too much interference/noise, ")
				.append("check the link below for troubleshooting related issues, ")
				.append("like isolating the probes. Otherwise, the “Noise smoothing” RoR ")
				.append("setting can be used.").toString();
		e[3195] = new StringBuilder()
				.append("建議您選擇「推薦模式」，即標準的 RoR 曲線設置。")
				.append("如發現噪音或乾擾信號過多，請點擊下方的鏈接，查看如何排除故障的相關文章，")
				.append("諸如“將探針分離以減小電流乾擾”的操作。或者，您也可以選擇「降噪模式」。")
				.toString();
		e[3196] = "Reference comments";
		e[3197] = "參考備註";
		e[3198] = "Kapok PIDs";
		e[3199] = "Kapok PIDs";
		e[3200] = "Generic Siemens S7 over Network";
		e[3201] = "Generic Siemens S7 over Network";
		e[3202] = "You have to select a lot for every component!";
		e[3203] = "請選擇拼配豆批次！";
		e[3204] = "Start roasting";
		e[3205] = "開始烘焙";
		e[3206] = "Replay off";
		e[3207] = "關閉複製";
		e[3208] = "Error starting application";
		e[3209] = "開啟應用出錯";
		e[3210] = "Date";
		e[3211] = "日期";
		e[3214] = "Pressure";
		e[3215] = "壓力";
		e[3224] = "Discover curves' values with your hand's precision";
		e[3225] = "用手感的精確度發現曲線的價值";
		e[3226] = "Error loading preferences";
		e[3227] = "載入偏好設定出錯";
		e[3230] = "Mark as reference";
		e[3231] = "設為參照";
		e[3232] = "Flick possibility avoided";
		e[3233] = "已避開「RoR 曲線反彈」的出現";
		e[3234] = "Drum pressure control";
		e[3235] = "滾筒壓力控制";
		e[3236] = new StringBuilder()
				.append("Some sections of the interface can be resized. Drag dividers to ")
				.append("resize the interface to your needs. ")
				.append("If needed, double-click to reset. Adjust the space for your Next ")
				.append("roast section, measurement readout values, and reference box ")
				.append("during roasting. Discover the dividers by hovering over them as ")
				.append("they change color, making them easy to locate.").toString();
		e[3237] = new StringBuilder()
				.append("介面的某些部分可以調整大小。拖動分隔線以根據您的需求調整介面大小。")
				.append("如果需要，雙擊以重設。在烘焙過程中調整「下一筆烘焙」區塊、測量讀數值和參考框的空間。")
				.append("將滑鼠懸停在分隔線上時，它們會變色，讓您輕鬆找到它們。")
				.toString();
		e[3238] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		e[3239] = "烘焙在開啟入豆隔板後自動開始，且在打開豆倉門出豆後，烘焙自動結束。";
		e[3244] = "Reference chart";
		e[3245] = "參考圖表";
		e[3248] = "Add comments";
		e[3249] = "添加備註";
		e[3250] = "Afterburner 2";
		e[3251] = "2號後置燃煙器";
		e[3264] = "Generic Modbus over Network (TCP)";
		e[3265] = "Generic Modbus over Network (TCP)";
		e[3266] = "Hostname/IP address";
		e[3267] = "主機名稱/IP 地址";
		e[3270] = "Maximum drum speed";
		e[3271] = "最高滾筒轉速";
		e[3276] = "Setting up the next roast (and its reference)";
		e[3277] = "設定下次烘焙 (以及其參考資訊)";
		e[3282] = "Version";
		e[3283] = "版本";
		e[3284] = "Reset chart axes";
		e[3285] = "重置坐標軸";
		e[3290] = "Mark on reference's temp.";
		e[3291] = "標記參考溫度";
		e[3292] = "Stop recording";
		e[3293] = "停止記錄";
		e[3300] = "Invalid value";
		e[3301] = "無效值";
		e[3306] = "Big-Endian word order (32-bit)";
		e[3307] = "Big-Endian word order (32-bit)";
		e[3308] = "Edit an entry";
		e[3309] = "編輯條目";
		table = e;
	}
}
