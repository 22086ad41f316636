package ir.dordavia.app.data

/** Exception carrying a [Failure]; its message is the failure's message. */
class ApiException(val failure: Failure) : Exception(failure.message)
