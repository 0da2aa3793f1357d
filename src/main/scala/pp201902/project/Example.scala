package pp201902.project

import Common.Bundle._
import Parser.Bundle._

// Runs the lexer and the parser on the program text given as arguments, or else on standard input.
object Example {
    def main(args: Array[String]): Unit = {
        val code = if (args.nonEmpty) args.mkString(" ") else scala.io.Source.stdin.mkString
        try {
            val tokens = ProjLexer.tokenize(code)
            println(tokens)
            println(parserIF.apply(tokens))
        } catch {
            case ExceptionMsg(msg) => println("Error: " + msg)
        }
    }
}
