/*
 * Turns program text into an Expr in two passes. ProjLexer splits the string into a flat list of
 * Token values with regex combinators. The implicit parserIF then walks that list by hand with
 * recursive descent. Each parsing method takes the remaining tokens and returns what it built plus
 * the tokens left after it, so every caller threads the leftover list into its next call. Errors
 * in either pass are thrown as ExceptionMsg, and parse chains the two passes together.
 */
package pp201902.project
package Parser

import Common.Bundle._
import ExpressionIF.Bundle._
import ParserIF.Bundle._
import scala.util.parsing.combinator._

object Bundle {
    /**
     * Keyword and punctuation tokens carry no data. TVNAME and TNNAME carry an identifier, and
     * TINT carries the already-checked integer value.
     */
    sealed abstract class Token
    case class TVNAME(str:String) extends Token
    /**
     * Holds the identifier written after "by-name". It is accepted only inside a def argument list
     * (parse_args); parseAux rejects it everywhere else.
     */
    case class TNNAME(str:String) extends Token
    case class TDEF() extends Token
    case class TVAL() extends Token
    case class TLAZYVAL() extends Token
    case class TINT(n:Int) extends Token
    case class TTRUE() extends Token
    case class TFALSE() extends Token
    case class TNIL() extends Token
    case class TIF() extends Token
    case class TCONS() extends Token
    case class TFST() extends Token
    case class TSND() extends Token
    case class TAPP() extends Token
    case class TLET() extends Token
    case class TISNIL() extends Token
    case class TRMK() extends Token
    case class TRFD() extends Token
    case class TPLUS() extends Token
    case class TMINUS() extends Token
    case class TMULT() extends Token
    case class TEQ() extends Token
    case class TLT() extends Token
    case class TGT() extends Token
    case class TLPAREN() extends Token    
    case class TRPAREN() extends Token

    object ProjLexer extends RegexParsers {
        override def skipWhitespace: Boolean = true
        /**
         * Newlines count as whitespace, and RegexParsers skips whitespace before each literal and
         * regex, so tokens may be separated by any mix of these characters.
         */
        override val whiteSpace = "[ \t\r\f\n]+".r

        /**
         * There is no minus sign in the regex, so "-5" lexes as TMINUS then TINT(5). A digit run
         * too large for Int, e.g. "2147483648", makes toIntOption return None. err is
         * non-backtracking, so the whole lex fails with the range message rather than trying
         * another alternative.
         */
        def tint: Parser[TINT] = 
            """(0|[1-9]\d*)""".r >> { n => n.toIntOption.fold[Parser[TINT]](err(s"Integer literal out of range: $n"))(i => success(TINT(i))) }
        def ttrue: Parser[TTRUE] =
            "true" ^^ { _ => TTRUE() }
        def tfalse: Parser[TFALSE] =
            "false" ^^ { _ => TFALSE() }
        def tnil: Parser[TNIL] = 
            "nil" ^^ { _ => TNIL() }
        def tvname: Parser[TVNAME] = 
            """[a-zA-Z_][a-zA-Z0-9_]*""".r ^^ { str => TVNAME(str)}
        /**
         * Whitespace may sit between "by-name" and the identifier because it is skipped before the
         * regex too, so "by-name x" gives TNNAME("x").
         */
        def tnname: Parser[TNNAME] = 
            "by-name" ~ """[a-zA-Z_][a-zA-Z0-9_]*""".r ^^ { case _ ~ str => TNNAME(str) }

        def tif: Parser[TIF] = "if" ^^ { _ => TIF() }
        def tcons: Parser[TCONS] = "cons" ^^ { _ => TCONS() }
        def tfst: Parser[TFST] = "fst" ^^ { _ => TFST() }
        def tsnd: Parser[TSND] = "snd" ^^ { _ => TSND() }
        def tapp: Parser[TAPP] = "app" ^^ { _ => TAPP() }
        def tlet: Parser[TLET] = "let" ^^ { _ => TLET() } 
        def tisnil: Parser[TISNIL] = "nil?" ^^ { _ => TISNIL() }
        def trmk: Parser[TRMK] = "rmk" ^^ { _ => TRMK() }
        def trfd: Parser[TRFD] = "rfd" ^^ { _ => TRFD() }

        def tdef: Parser[TDEF] = "def" ^^ { _ => TDEF() }
        def tval: Parser[TVAL] = "val" ^^ { _ => TVAL() }
        def tlazyval: Parser[TLAZYVAL] = "lazy-val" ^^ { _ => TLAZYVAL() }

        def tplus: Parser[TPLUS] = "+" ^^ { _ => TPLUS() }
        def tminus: Parser[TMINUS] = "-" ^^ { _ => TMINUS() }
        def tmult: Parser[TMULT] = "*" ^^ { _ => TMULT() }
        def teq: Parser[TEQ] = "=" ^^ { _ => TEQ() }
        def tlt: Parser[TLT] = "<" ^^ { _ => TLT() }
        def tgt: Parser[TGT] = ">" ^^ { _ => TGT() }
        def tlparen: Parser[TLPAREN] = "(" ^^ { _ => TLPAREN() }
        def trparen: Parser[TRPAREN] = ")" ^^ { _ => TRPAREN() }

        // order matters: "nil?" before "nil". The longest match wins between a name and the rest,
        // so "append" is a name, not "app" then "end"; on a tie ||| takes its right side, so an
        // exact keyword wins over a name.
        def tokens: Parser[List[Token]] = {
            // phrase requires all input to be consumed, and rep1 requires at least one token, so
            // empty or whitespace-only code fails. The longest-match rule also resolves hyphenated
            // keywords. For "lazy-val", tvname matches only "lazy" (4 chars) while tlazyval
            // matches 8, so TLAZYVAL is chosen. In the same way "by-name x" beats "by" and "nil?"
            // beats "nil".
            phrase(rep1(tvname ||| (tisnil | tint | ttrue | tfalse | tnil | tif | tcons | tfst | tsnd | tapp | tlet | trmk | trfd | tdef | tval | tlazyval | tplus | tminus |tmult | teq | tlt | tgt | tlparen | trparen | tnname)))
        }

        /**
         * NoSuccess covers both ordinary failures and the err raised by tint. Only the message is
         * kept; the input position is dropped.
         */
        def tokenize(code: String) : List[Token] = 
            parse(tokens, code) match {
                case NoSuccess(msg, _) => throw ExceptionMsg(msg)
                case Success(t, _) => t
            }
    }
    
    implicit val parserIF : ParserIF = new ParserIF {
        // Parses exactly one expression from the front of the list. An atom consumes one token,
        // and "(" hands off to parse_inside_paren, which consumes through the matching ")". For
        // example, [TINT(3), TRPAREN()] gives (EInt(3), [TRPAREN()]).
        def parseAux (tokens: List[Token]) : (Expr, List[Token]) = {
            tokens match {
                case Nil => throw ExceptionMsg("Tokens exhausted!")
                case token::tl => {
                    token match {
                        case TINT(n) => (EInt(n), tl)
                        case TTRUE() => (ETrue(), tl)
                        case TFALSE() => (EFalse(), tl)
                        case TNIL() => (ENil(), tl)
                        case TVNAME(s) => (EName(s), tl)
                        case TNNAME(s) => throw ExceptionMsg("Call by Name arguement only inside of def")
                        case TLPAREN() => parse_inside_paren(tl)
                        // Keywords and ")" may only follow "(", so a bare "if" or a stray ")" in
                        // operand position ends up here.
                        case _ => throw ExceptionMsg("These tokens should be inside a parenthesis!")
                    }
                }
            }
        }
        
        // Receives the tokens just after "(". The head token fixes the arity: if takes three
        // operands, cons and the six operators take two, and fst, snd and nil? take one. Operands
        // are read left to right with parseAux, then the closing ")" is consumed. Trace "(+ 1 (* 2
        // 3))": the first operand is EInt(1). The second recurses and returns EMult(EInt(2),
        // EInt(3)), leaving [TRPAREN]. consume_rparen drops that, giving EPlus with nothing left.
        def parse_inside_paren (tokens : List[Token]) : (Expr, List[Token]) = { 
            tokens match {
                case Nil => throw ExceptionMsg("Empty Parenthesis!")
                case hd :: tl => hd match {
                    case TIF() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tl2) = parseAux(tl1)
                        val (eb3, tlf) = parseAux(tl2) 
                        (EIf(eb1, eb2, eb3), consume_rparen(tlf))
                    }
                    case TCONS() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tl2) = parseAux(tl1) 
                        (ECons(eb1, eb2), consume_rparen(tl2))
                    }
                    case TFST() => {
                        val(eb, tl1) = parseAux(tl)
                        (EFst(eb), consume_rparen(tl1))
                    }
                    case TSND() => {
                        val(eb, tl1) = parseAux(tl)
                        (ESnd(eb), consume_rparen(tl1))
                    }
                    // There is no consume_rparen here because parse_expr_args stops on and
                    // consumes the closing ")". "(app f)" is allowed and gives an empty argument
                    // list.
                    case TAPP() => { 
                        val(ef, tl1) = parseAux(tl)
                        val(eargs, tlf) = parse_expr_args(tl1) 
                        (EApp(ef, eargs), tlf) 
                    }
                    // The bindings sit in their own parentheses, as in "(let ((val x 1)) x)";
                    // parse_binds consumes that inner group before the body is read.
                    case TLET() => {
                        val(b, tl1) = parse_binds(tl) 
                        val(e, tlf) = parseAux(tl1) 
                        (ELet(b, e), consume_rparen(tlf)) 
                    }
                    case TISNIL() => {
                        val(e, tl1) = parseAux(tl) 
                        (EIsNil(e), consume_rparen(tl1)) 
                    }
                    // Bindings follow "rmk" directly, with no extra group, as in "(rmk (val a 1)
                    // (val b 2))". parse_binds_aux therefore consumes the rmk's own ")".
                    case TRMK() => {
                        val (bl, tlf) = parse_binds_aux(tl)
                        (ERmk(bl), tlf)
                    }
                    case TRFD() => {
                        val (rec, tl1) = parseAux(tl)
                        // The field must be a bare identifier right after the record expression.
                        // "(rfd r a)" gives ERfd(EName("r"), "a"), while a number or a
                        // parenthesised form there is rejected.
                        tl1 match {
                            case TVNAME(fd) :: tlf => (ERfd(rec, fd), consume_rparen(tlf))
                            case _ => throw ExceptionMsg("Illegal form of field access!")
                        }
                    }
                    case TPLUS() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (EPlus(eb1, eb2), consume_rparen(tlf))
                    }
                    case TMINUS() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (EMinus(eb1, eb2), consume_rparen(tlf))
                    }
                    case TMULT() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (EMult(eb1, eb2), consume_rparen(tlf))
                    }
                    case TEQ() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (EEq(eb1, eb2), consume_rparen(tlf))
                    }
                    case TLT() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (ELt(eb1, eb2), consume_rparen(tlf))
                    }
                    case TGT() => { 
                        val (eb1, tl1) = parseAux(tl)
                        val (eb2, tlf) = parseAux(tl1) 
                        (EGt(eb1, eb2), consume_rparen(tlf))
                    }
                    // Any other head lands here, including ")" from "()" and atoms such as "(1)".
                    case _=> throw ExceptionMsg(tokens + " Illegal form Expression in Parenthesises")
                }
            }
        }

        // Reads expressions until a ")" at this level. Nested ")" tokens are consumed by the inner
        // parseAux calls, so they never end the loop early. If tokens run out before ")", parseAux
        // throws "Tokens exhausted!". Appending keeps the arguments in source order.
        def parse_expr_args (tokens : List[Token]) : (List[Expr], List[Token]) = { // in tokens: e1 e2 ... )
            def parse_expr_args_until_rparen (acc : List[Expr], ts: List[Token]) : (List[Expr], List[Token]) = {
                ts match { 
                    case TRPAREN() :: tl => (acc, tl) 
                    case _ => {
                        val(e, tl1) = parseAux(ts) 
                        parse_expr_args_until_rparen(acc:::List(e), tl1)
                    }
                }
            }
            parse_expr_args_until_rparen(Nil, tokens)
        }

        // Expects "(" then only identifiers then ")". "( x y )" gives List("x", "y"). Error (1)
        // means the opening "(" is missing; error (2) means some other token appeared inside.
        def parse_params(tokens: List[Token]) : (List[Name], List[Token]) = {
            def parse_params_until_rparen(acc: List[Name], ts: List[Token]) : (List[Name], List[Token]) = {
                ts match {
                    case TRPAREN() :: tl => (acc, tl) 
                    case TVNAME(x) :: tl => parse_params_until_rparen(acc:::List(x), tl) 
                    case _ => { throw ExceptionMsg("Illegal form of match-list parameters. (2)")} 
                }
            }
            tokens match {
                case TLPAREN() :: tl => parse_params_until_rparen(Nil, tl)
                case _ => throw ExceptionMsg("Illegal form of match-list parameters. (1)")
            }

        }

        // A by-name argument is written as its own parenthesised group, "(by-name b)", which lexes
        // as TLPAREN, TNNAME(b), TRPAREN and is matched as that three-token pattern. "(a (by-name
        // b))" gives List(AVname("a"), ANname("b")), in order.
        def parse_args (tokens: List[Token]) : (List[Arg], List[Token]) = { // in tokens : ( a1 b1 (by-name b2) ) e
            def parse_args_until_rparen(acc: List[Arg], ts: List[Token]) : (List[Arg], List[Token]) = {
                ts match {
                    case TRPAREN() :: tl => (acc, tl)
                    case TVNAME(x) :: tl => parse_args_until_rparen(acc:::List(AVname(x)), tl) 
                    case TLPAREN() :: TNNAME(x) :: TRPAREN() :: tl => parse_args_until_rparen(acc:::List(ANname(x)), tl)
                    case _ => { throw ExceptionMsg("Illegal form of def arguments. (2)")} 
                }
            }
            tokens match {
                case TLPAREN() :: tl => parse_args_until_rparen(Nil, tl)
                case _ => throw ExceptionMsg("Illegal form of def arguments. (1)")
            }

        }

        // Reads bindings until ")" and consumes it. Each binding is "(val x e)", "(lazy-val x e)"
        // or "(def f (args) e)", and each must close with its own ")".
        def parse_binds_aux (tokens: List[Token]) : (List[Bind], List[Token]) = {
            def parse_bind (ts: List[Token]) : (Bind, List[Token]) = {
                ts match {
                    case TLPAREN() :: TVAL() :: TVNAME(x) :: tl => {
                        val (eb, tlf) = parseAux(tl)
                        (BVal(x, eb), consume_rparen(tlf))
                    }
                    case TLPAREN() :: TDEF() :: TVNAME(f) :: tl => {
                        val (al, tl1) = parse_args(tl) 
                        val (eb, tlf) = parseAux(tl1) 
                        (BDef(f, al, eb), consume_rparen(tlf)) 
                    }
                    case TLPAREN() :: TLAZYVAL() :: TVNAME(x) :: tl => {
                        val (eb, tlf) = parseAux(tl)
                        (BLval(x, eb), consume_rparen(tlf))
                    }
                    case other => {
                        // The unmatched tokens are printed to standard output before the exception
                        // is thrown.
                        println(other)
                        throw ExceptionMsg("Illegal form of bindings. (2)")
                    }
                }
            }
            def parse_binds_until_rparen(acc: List[Bind], ts: List[Token]) : (List[Bind], List[Token]) = {
                ts match {
                    case TRPAREN() :: tl => (acc, tl)
                    case _ => {
                        val(e, tl1) = parse_bind(ts)
                        parse_binds_until_rparen(acc:::List(e), tl1)
                    }
                }
            }
            parse_binds_until_rparen(Nil, tokens)
        }

        // Requires the "(" that opens a let's binding group, then shares the loop used by rmk.
        def parse_binds (tokens: List[Token]) : (List[Bind], List[Token]) = {
            tokens match {
                case TLPAREN() :: tl => parse_binds_aux(tl)
                case _ => throw ExceptionMsg("Illegal form of bindings. (1)")
            }
        }

        // Running out of tokens and meeting a token other than ")" raise different messages.
        def consume_rparen (tokens: List[Token]) : List[Token] = {
            tokens match {
                case Nil => throw ExceptionMsg("No tokens: RParen needed.")
                case TRPAREN() :: tl => tl 
                case _ => throw ExceptionMsg("Token is not RParen.")
            }
        }

        // The whole input must form one expression. "1 2" lexes fine but leaves [TINT(2)], which
        // raises "Remaining tokens exist!".
        def apply (tokens: List[Token]) : Expr = {
            val (e, rest) = parseAux(tokens) 
            rest match {
                case Nil => e 
                case _ => throw ExceptionMsg("Remaining tokens exist!")
            }
        }

        // Lexing finishes completely before any parsing, so a lexical error anywhere is reported
        // before any syntax error.
        def parse(code: String) : Expr = apply(ProjLexer.tokenize(code))
    }

}
