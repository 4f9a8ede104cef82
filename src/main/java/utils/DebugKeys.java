package utils;

/**
 * These are compile-time constants, so code that uses them is compiled with the value. Classes
 * that read a flag must be rebuilt after it changes.
 */
public class DebugKeys {
    //Вывод всех cookies в лог
    public static final boolean isShowLogHttpManagerCookies = false;

    //Выводим в лог все json http запроса
    public static final boolean isShowLogUrlResponses = false;

    public static final boolean isDemoClubable = false;

    public static final boolean isResponseReference = false;

    //Показываем в случае ошибки лог, что пользователь отрпавил на Email программиста
    public static final boolean isSendDataBaseReferenceToMiforsEmail = false;

    public static final boolean isShowLogHttpManager = false;

    //Включает выведение JsonCahat (обрабатывает все виды JsonChat)
    public static final boolean isShowLogJsonParseChat = false;

    /**
     * This is the only flag that is on by default.
     */
    public static final boolean isPlaySoundCalling = true;

}
