/*
 * Failure result of an assignability check, with diagnostic code and message.
 */
package kon.validate

import kon.diagnostics.KonErrorCode

data class NotAssignable(val code: KonErrorCode, val message: String) : Assignability
