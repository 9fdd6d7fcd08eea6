package jp.co.ixriria.ispeedfx

/**
 *  メインに必要となるパラメータを網羅的に定義する
 */
enum class MainEventParameter(val rawValue: String) {
    /**
     * Raw strings are key names, not the constant names; e.g. CURRENCY_PAIR_CODE uses "tkt",
     * BID_ASK uses "bbt".
     */
    CURRENCY_PAIR_CODE("tkt"),  // 通貨ペア
    BID_ASK("bbt"),  // bid ask
    BADGE("badge"),  // バッジカウント
    /**
     * Plain "token", separate from the prefixed per-feature token keys below.
     */
    TOKEN("token"),
    TFA_TITLE("tfa_title"),     // tfa title
    TFA_MESSAGE("tfa_message"), // tfaメッセージ
    TFA_TOKEN("tfa_token"),     // tfa token
    /**
     * Uses the bare key "auth", without the tfa_ prefix its neighbours carry.
     */
    TFA_AUTH("auth"),           // tfa有効
    EXECUTION_TITLE("execution_title"),      // 約定通知 titleメッセージ
    EXECUTION_MESSAGE("execution_message"),  // 約定通知 メッセージ
    EXECUTION_TOKEN("execution_token"),      // 約定通知 token
    ECONOMIC_CALENDAR_MESSAGE("economic_calendar_message"),     // 経済カレンダー メッセージ
    ECONOMIC_CALENDAR_IMG("economic_calendar_img"),             // 経済カレンダー img
    ECONOMIC_CALENDAR_TOKEN("economic_calendar_token"),         // 経済カレンダー token
    PROFIT_AND_LOSS_MESSAGE("profit_and_loss_message"),         // 損益 メッセージ
    PROFIT_AND_LOSS_TOKEN("profit_and_loss_token"),             // 損益 token
    MEMBER_INFORMATION_MESSAGE("member_information_message"),   // 会員情報 メッセージ
    MEMBER_INFORMATION_TOKEN("member_information_token"),       // 会員情報 token
    MEMBER_INFORMATION_ID("member_information_id"),             // 会員情報 id
    NEWS_MESSAGE("news_message"),                       // ニュースメッセージ
    NEWS_SOURCE("news_source"),                         // ニュースの発行元
    NEWS_SOURCE_NAME("news_source_name"),               // ニュースの発行元名
    NEWS_EXEC_DATE("news_exec_date"),                   // ニュースの表示日付
    NEWS_BODY_CODE("news_body_code"),                   // ニュースのコード
    NEWS_BODY_DATE("news_body_date"),                   // ニュース本文の日付
    NEWS_PREMIUM_FLAG("news_premium_flag"),             // 未契約・プレミアムニュースフラグ
    NEWS_CODE("news_code"),                             // ニュースのインデックスコード
    /**
     * These keys are camelCase, unlike the snake_case notification keys above.
     */
    LOGIN_ID("loginID"),                            // ログインID
    PASSWORD("password"),                         // パスワード
    LOGIN_STATUS("loginStatus"),                    // ログインステータス
    TITLE("title"),                                 // 共通message タイトル
    MESSAGE("message"),                             // 共通message 本文
    POSITIVE_TITLE("positiveTitle"),                // okボタンのtitle
    POSITIVE_HANDLER("positiveHandler"),            // okボタンのhandler
    NEUTRAL_TITLE("neutralTitle"),                  // 中央ボタンのtitle
    /**
     * The raw key is spelled "neuTralHandler" with a capital T; matching on it needs this exact
     * casing.
     */
    NEUTRAL_HANDLER("neuTralHandler"),              // 中央ボタンのhandler
    NEGATIVE_TITLE("negativeTitle"),                // cancelボタンのtitle
    NEGATIVE_HANDLER("negativeHandler"),            // cancelボタンのhandler
    URL("url")                                      // url
}
