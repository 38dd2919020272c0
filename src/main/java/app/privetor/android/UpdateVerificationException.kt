/*
 * Signals an update that fails a check. The exception message is the Reason constant's name, and
 * each Reason carries the Russian text shown to the user.
 */
package app.privetor.android

class UpdateVerificationException(val reason: Reason) : Exception(reason.name) {
    enum class Reason(val userMessage: String) {
        SPACE("Недостаточно места для обновления"),
        SIZE("Размер обновления не совпадает"),
        SHA256("Контрольная сумма обновления не совпадает"),
        PACKAGE("Файл обновления не от Privetor"),
        VERSION("Версия обновления не совпадает"),
        SIGNATURE("Подпись обновления не совпадает"),
    }
}
