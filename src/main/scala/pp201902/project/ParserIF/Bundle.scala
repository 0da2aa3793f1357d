package pp201902.project
package ParserIF

import ExpressionIF.Bundle._
import Parser.Bundle.Token

object Bundle {
    // Parser.Bundle.parserIF implements it: apply parses tokens, parse parses program text.
    trait ParserIF {
        def apply(tokens: List[Token]): Expr
        def parse(code: String): Expr
    }
}
