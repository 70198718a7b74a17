/** The text tables shown to the player. */
public class GameStrings {

    /** The sound question and its two answers (first screen and the sound menu). */
    public static final String[] dialogTexts = { "Включить звук?", "Да", "Нет" };

    /** Popup texts: 0 after the pilot is chosen, 1 when the player's plane is shot down. */
    public static final String[] messageTexts = {
        "Кот-демон готовит заговор против города! Поднимайтесь в небо и сорвите его планы!",
        "Ваш самолёт сбит. Игра окончена." };

    /** Menu labels, indexed by the menu action code - 1. */
    public static final String[] menuLabels = { "Новая игра", "Продолжить", "Рекорды", "Звук",
        "Помощь", "Об игре", "Выход", "Назад", "Вернуться в игру", "Главное меню" };

    /** Rank titles of the six record slots, best first. */
    public static final String[] scoreLabels = { "Маршал", "Генерал", "Полковник", "Майор",
        "Капитан", "Лейтенант" };

    /** Pilot select: pilot 0, pilot 1, and pilot 1 while still locked. */
    public static final String[] storyTexts = {
        "Кролик, внук мэра. Он первым узнал о заговоре Кота-демона и поднял свой самолёт в небо.",
        "Верный напарник кролика. Его самолёт ведёт огонь широкой дугой и прикрывает друга.",
        "Пилот закрыт. Пройдите игру до конца, чтобы открыть его." };

    /** Shop descriptions of the six items under the cursor, the same for both pilots. */
    public static final String[] weaponDescriptions = {
        "Основное оружие: плотный огонь вперёд. Каждый уровень добавляет выстрелы.",
        "Основное оружие: широкий веер выстрелов. Каждый уровень расширяет веер.",
        "Доп. оружие: ракеты, летящие в стороны.",
        "Доп. оружие: ракеты, которые сами находят цель.",
        "Броня: увеличивает запас прочности самолёта.",
        "Супер удар: больше зарядов в начале уровня (клавиша 0)." };
}
