package pp201902.project
package Common

object Bundle {
    // Every lexing and parsing error is thrown as this, with msg as the exception's message.
    case class ExceptionMsg(msg: String) extends Exception(msg)
}
