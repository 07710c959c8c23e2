/*
 * Returns short user-facing texts in one of eleven languages from one shared instance. setLanguage
 * maps a two-letter code to the current language, and each later localString call picks the text
 * through a nested switch: message on the outside, language on the inside. The language is held in
 * one field of the lazily created shared object, so a change made through setLanguage applies to
 * every caller of sharedInstance from then on. Until setLanguage is called, English is used.
 */
package com.solvefen.lib.propeller;

public class LocalizedString
{
	/**
	 * Set on the first sharedInstance call and kept for as long as the class is loaded; no shown
	 * code ever sets it back to null.
	 */
	private static LocalizedString sInstance = null;


	/**
	 * Private so that instances come only from sharedInstance; it starts in English so localString
	 * gives text even before setLanguage is called.
	 */
	private LocalizedString()
	{
		currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
	}

	/**
	 * Builds the instance on the first call and returns that same object afterwards, so a language
	 * chosen through one caller is seen by all the others.
	 */
	public static LocalizedString sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new LocalizedString();
		}
		return sInstance;
	}


	/**
	 * Shorthand for messages that take no parameter; it passes null as param, which only the
	 * LSE_Connect_Social case reads.
	 */
	public String localString(LocalizedStringEnum name)
	{
		return localString(name, null);
	}

	/**
	 * Switches on name first, then on currentLanguage, and returns the text for that pair. A null
	 * name throws NullPointerException at the switch. Within a message, a language without its own
	 * case gets the inner default English text. For example, with currentLanguage LSLE_IT and name
	 * LSE_No there is no LSLE_IT case, so "No" is returned.
	 */
	public String localString(LocalizedStringEnum name, String param)
	{
		String result = null;
		switch (name)
		{
			case LSE_No:
			{
				switch (currentLanguage)
				{
					// Although default is written first, Java takes it only when no case label
					// matches, so its position does not change any result.
					default:
					{
						result = "No";
						break;
					}
					case LSLE_PT:
					{
						result = "Não";
						break;
					}
					case LSLE_FR:
					{
						result = "Non";
						break;
					}
					case LSLE_ES:
					{
						result = "Sin";
						break;
					}
					case LSLE_JA:
					{
						result = "ノー";
						break;
					}
					case LSLE_KO:
					{
						result = "아니";
						break;
					}
					case LSLE_ZH:
					{
						result = "否";
						break;
					}
					case LSLE_RU:
					{
						result = "Нет";
						break;
					}
					case LSLE_AR:
					{
						result = "لا";
						break;
					}
					case LSLE_DE:
					{
						result = "Nein";
						break;
					}
				}
				break;
			}
			case LSE_Yes:
			{
				switch (currentLanguage)
				{
					default:
					{
						result = "Yes";
						break;
					}
					case LSLE_PT:
					{
						result = "Sim";
						break;
					}
					case LSLE_FR:
					{
						result = "Oui";
						break;
					}
					case LSLE_ES:
					{
						result = "Sí";
						break;
					}
					case LSLE_IT:
					{
						result = "Sì";
						break;
					}
					case LSLE_JA:
					{
						result = "はい";
						break;
					}
					case LSLE_KO:
					{
						result = "네";
						break;
					}
					case LSLE_ZH:
					{
						result = "对";
						break;
					}
					case LSLE_RU:
					{
						result = "Да";
						break;
					}
					case LSLE_AR:
					{
						result = "نعم فعلا";
						break;
					}
					case LSLE_DE:
					{
						result = "Ja";
						break;
					}
				}
				break;
			}
			case LSE_Tournament_Start:
			{
				switch (currentLanguage)
				{
					default:
					{
						result = "A new tournament has started.";
						break;
					}
					case LSLE_PT:
					{
						result = "Torneio já começou.";
						break;
					}
					case LSLE_FR:
					{
						result = "Un nouveau tournoi va commencer.";
						break;
					}
					case LSLE_ES:
					{
						result = "Torneo ha comenzado.";
						break;
					}
					case LSLE_IT:
					{
						result = "Un nuovo torneo è iniziato.";
						break;
					}
					case LSLE_JA:
					{
						result = "トーナメントが開始されました";
						break;
					}
					case LSLE_KO:
					{
						result = "대회가 시작되었습니다";
						break;
					}
					case LSLE_ZH:
					{
						result = "比赛开始";
						break;
					}
					case LSLE_RU:
					{
						result = "Турнир начался";
						break;
					}
					case LSLE_AR:
					{
						result = "وقد بدأت البطولة الجديدة.";
						break;
					}
					case LSLE_DE:
					{
						result = "Turnier hat begonnen.";
						break;
					}
				}
				break;
			}
			case LSE_Tournament_End_Warn:
			{
				switch (currentLanguage) {
					default: {
						result = "Tournament is ending soon. Play more to improve your chance of winning!";
						break;
					}
					case LSLE_DE:
					{
						result = "Turnier endet bald. Jetzt spielen!";
						break;
					}
					case LSLE_ES:
					{
						result = "Torneo de acabar pronto. Juega a menudo!";
						break;
					}
					case LSLE_FR:
					{
						result = "Le tournoi se termine bientôt. Jouez souvent pour grimper dans le classement !";
						break;
					}
					case LSLE_IT:
					{
						result = "Torneo finisce presto. Gioca spesso!";
						break;
					}
					case LSLE_AR:
					{
						result = "البطولة ستنتهي قريبا. لعب المزيد من الجهود لتحسين فرصتك في الفوز";
						break;
					}
					case LSLE_JA:
					{
						result = "トーナメントはすぐに終わります。頻繁にプレイ！";
						break;
					}
					case LSLE_PT:
					{
						result = "Torneio acaba em breve. Jogar muitas vezes!";
						break;
					}
					case LSLE_RU:
					{
						result = "Турнир заканчивается в ближайшее время. Часто Play.";
						break;
					}
					case LSLE_ZH:
					{
						result = "比赛即将结束。经常玩！";
						break;
					}
					case LSLE_KO:
					{
						result = "대회는 곧 끝. 자주 플레이!";
						break;
					}
				}
				break;
			}
			case LSE_Network_Error:
			{
				switch (currentLanguage) {
					default: {
						result = "Loading of the multiplayer session took too long due to poor network. Please try again later.";
						break;
					}
					case LSLE_DE:
					{
						result = "Laden abgebrochen. Bitte versuchen Sie es später noch einmal";
						break;
					}
					case LSLE_ES:
					{
						result = "Cargando cancelado. Por favor, inténtelo de nuevo más tarde";
						break;
					}
					case LSLE_FR:
					{
						result = "Chargement annulé. Veuillez réessayer plus tard";
						break;
					}
					case LSLE_IT:
					{
						result = "Caricamento annullata. Per favore riprova più tardi";
						break;
					}
					case LSLE_AR:
					{
						result = "استغرق التحميل وقتا طويلا بسبب سوء شبكة. الرجاء معاودة المحاولة في وقت لاحق.";
						break;
					}
					case LSLE_JA:
					{
						result = "読み込み中キャンセル. しばらくしてからもう一度お試しください";
						break;
					}
					case LSLE_PT:
					{
						result = "Carregando cancellar. Por favor tente de novo mais tarde";
						break;
					}
					case LSLE_RU:
					{
						result = "Загрузка o\u0442\u043c\u0435\u043d\u0438\u0442\u044c. Пожалуйста, повторите попытку позже";
						break;
					}
					case LSLE_ZH:
					{
						result = "装载取消. 请稍后再试";
						break;
					}
					case LSLE_KO:
					{
						result = "로드 취소. 나중에 다시 시도 해주십시오";
						break;
					}
				}
				break;
			}
			// The text is built by putting param in front of the fixed words, so param "Game"
			// gives "Game - Connect to play your friends". A null param is written as the four
			// letters null by string concatenation.
			case LSE_Connect_Social:
			{
				switch (currentLanguage) {
					default: {
						result = param + " - Connect to play your friends";
						break;
					}
					case LSLE_DE:
					{
						result = param + " - Verbinden, um mit Ihren Freunden zu spielen";
						break;
					}
					case LSLE_ES:
					{
						result = param + " - Conecte y jugar con tus amigos";
						break;
					}
					case LSLE_FR:
					{
						result = param + " - Connecter pour jouer avec vos amis";
						break;
					}
					case LSLE_IT:
					{
						result = param + " - Connetti i giocare con i tuoi amici";
						break;
					}
					case LSLE_AR:
					{
						result = param + " - ربط للعب أصدقائك";
						break;
					}
					case LSLE_JA:
					{
						result = param + " - 接続して、お友達と遊びます";
						break;
					}
					case LSLE_PT:
					{
						result = param + " - Conectar, jogar com seus amigos";
						break;
					}
					case LSLE_RU:
					{
						result = param + " - Подключите и играть со своими друзьями";
						break;
					}
					case LSLE_ZH:
					{
						result = param + " - 连接并与你的朋友一起玩";
						break;
					}
					case LSLE_KO:
					{
						result = param + " - 연결하고 친구와 함께 플레이";
						break;
					}
				}
				break;
			}
			case LSE_Close:
			{
				switch (currentLanguage)
				{
					default:
					{
						result = "Close";
						break;
					}
					case LSLE_PT:
					{
						result = "Terminar";
						break;
					}
					case LSLE_FR:
					{
						result = "Finir";
						break;
					}
					case LSLE_ES:
					{
						result = "Concluir";
						break;
					}
					case LSLE_DE:
					{
						result = "Fertig";
						break;
					}
					case LSLE_IT:
					{
						result = "Finire";
						break;
					}
					case LSLE_AR:
					{
						result = "قريب";
						break;
					}
					case LSLE_JA:
					{
						result = "竣工";
						break;
					}
					case LSLE_KO:
					{
						result = "끝내다";
						break;
					}
					case LSLE_RU:
					{
						result = "Конец";
						break;
					}
					case LSLE_ZH:
					{
						result = "完毕";
						break;
					}
				}
				break;
			}
			// Only eight languages have a case here, so LSLE_IT and LSLE_DE take the default
			// English "Timeout".
			case LSE_Timeout:
			{
				switch (currentLanguage)
				{
					default:
					{
						result = "Timeout";
						break;
					}
					case LSLE_PT:
					{
						result = "Tempo limite";
						break;
					}
					case LSLE_FR:
					{
						result = "Délai de connexion dépassé";
						break;
					}
					case LSLE_ES:
					{
						result = "Tiempo de espera";
						break;
					}
					case LSLE_JA:
					{
						result = "タイムアウト";
						break;
					}
					case LSLE_KO:
					{
						result = "시간 제한";
						break;
					}
					case LSLE_ZH:
					{
						result = "超时";
						break;
					}
					case LSLE_RU:
					{
						result = "тайм-аут";
						break;
					}
					case LSLE_AR:
					{
						result = "نفذ الوقت";
						break;
					}
				}
				break;
			}
			// A message constant with no case above leaves result null, so the caller gets null
			// rather than a fallback text.
			default:
			{
				break;
			}
		}
		return result;
	}

	/**
	 * The whole string is compared case-sensitively, so "pt" selects Portuguese but "PT" or
	 * "pt-BR" falls through to English. Any code that does not match resets the language to
	 * English rather than keeping the previous one. A null argument throws NullPointerException at
	 * the first equals call.
	 */
	public void setLanguage(String language)
	{
		if (language.equals("pt"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_PT;
		}
		else if (language.equals("fr"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_FR;
		}
		else if (language.equals("it"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_IT;
		}
		else if (language.equals("de"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_DE;
		}
		else if (language.equals("es"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_ES;
		}
		else if (language.equals("ja"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_JA;
		}
		else if (language.equals("ko"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_KO;
		}
		else if (language.equals("zh"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_ZH;
		}
		else if (language.equals("ru"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_RU;
		}
		else if (language.equals("ar"))
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_AR;
		}
		else
		{
			currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
		}
	}


	/**
	 * Private, so callers can choose a language only through the codes accepted by setLanguage.
	 * LSLE_EN also serves as the fallback for codes that do not match.
	 */
	private enum LocalizedStringLanguageEnum
	{
		LSLE_EN,

		LSLE_PT,

		LSLE_FR,

		LSLE_IT,

		LSLE_DE,

		LSLE_ES,

		LSLE_JA,

		LSLE_KO,

		LSLE_ZH,

		LSLE_RU,

		LSLE_AR
	}

	/**
	 * The language read by every localString call; it is written only by the constructor and by
	 * setLanguage.
	 */
	private LocalizedStringLanguageEnum currentLanguage;
}
