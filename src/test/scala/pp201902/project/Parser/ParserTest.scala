/*
 * JUnit tests that run ProjLexer.tokenize and parserIF.parse on small programs, compare token
 * lists and whole trees by equality, and check the messages that malformed input throws as
 * ExceptionMsg.
 */
package pp201902.project
package Parser

import Common.Bundle._
import ExpressionIF.Bundle._
import Parser.Bundle._
import org.junit.Assert._
import org.junit.Test

class ParserTest {
    /**
     * run is by-name so it is evaluated inside assertThrows, which fails the test unless an
     * ExceptionMsg is thrown and returns it for its msg.
     */
    private def error(run: => Any): String =
        assertThrows(classOf[ExceptionMsg], () => run).msg

    @Test def tokenizes(): Unit = {
        assertEquals(
            List(TLPAREN(), TISNIL(), TNIL(), TLAZYVAL(), TNNAME("b"), TMINUS(), TINT(5), TIF(), TVNAME("iffy_1"), TRPAREN()),
            ProjLexer.tokenize("(nil? nil lazy-val by-name b -5 if iffy_1)"))
    }

    /**
     * This one program uses every Expr, Arg and Bind case, so one equality check covers the whole
     * mapping from forms to nodes.
     */
    @Test def parsesEveryForm(): Unit = {
        val code = """(let ((val x 1) (lazy-val y (cons true false))
                             (def f (a (by-name b)) (if (nil? nil) (fst y) (snd y))))
                        (app f (rmk (val r (- 3 (* 4 5)))) (rfd x r) (+ (= x 0) (< 1 (> 2 3)))))"""
        val binds = List(
            BVal("x", EInt(1)),
            BLval("y", ECons(ETrue(), EFalse())),
            BDef("f", List(AVname("a"), ANname("b")), EIf(EIsNil(ENil()), EFst(EName("y")), ESnd(EName("y")))))
        val app = EApp(EName("f"), List(
            ERmk(List(BVal("r", EMinus(EInt(3), EMult(EInt(4), EInt(5)))))),
            ERfd(EName("x"), "r"),
            EPlus(EEq(EName("x"), EInt(0)), ELt(EInt(1), EGt(EInt(2), EInt(3))))))
        assertEquals(ELet(binds, app), parserIF.parse(code))
    }

    @Test def lexingErrors(): Unit = {
        // Empty input must throw, though its message is not pinned.
        error(ProjLexer.tokenize(""))
        error(ProjLexer.tokenize("(+ 1 {)"))
        // 2147483648 is one past Int.MaxValue, so it cannot fit in an EInt.
        assertEquals("Integer literal out of range: 2147483648", error(ProjLexer.tokenize("(+ 1 2147483648)")))
    }

    @Test def parseErrors(): Unit = {
        assertEquals("No tokens: RParen needed.", error(parserIF.parse("(+ 1 2")))
        assertEquals("Token is not RParen.", error(parserIF.parse("(+ 1 2 3)")))
        assertEquals("Remaining tokens exist!", error(parserIF.parse("1 2")))
        assertEquals("Call by Name arguement only inside of def", error(parserIF.parse("(app f by-name x)")))
        assertEquals("Illegal form of field access!", error(parserIF.parse("(rfd r 1)")))
        assertEquals("Illegal form of bindings. (2)", error(parserIF.parse("(let ((var x 1)) x)")))
        assertEquals("Illegal form of def arguments. (2)", error(parserIF.parse("(let ((def f (1) x)) f)")))
    }
}
