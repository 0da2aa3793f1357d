/*
 * Defines the syntax tree that parserIF builds from tokens: Expr cases for literals, names,
 * conditionals, pairs, records, application and arithmetic or comparison, plus Bind and Arg, which
 * occur only inside let, rmk and def. Expr, Arg and Bind are sealed, so matches over them can be
 * checked for completeness, and their case classes compare by structure, which the parser tests
 * rely on.
 */
package pp201902.project
package ExpressionIF

object Bundle {
    type Name = String

    sealed abstract class Expr
    case class EInt(n: Int) extends Expr
    case class ETrue() extends Expr
    case class EFalse() extends Expr
    case class ENil() extends Expr
    case class EName(x: Name) extends Expr
    case class EIf(econd: Expr, etrue: Expr, efalse: Expr) extends Expr
    case class ECons(first: Expr, second: Expr) extends Expr
    case class EFst(e: Expr) extends Expr
    case class ESnd(e: Expr) extends Expr
    /**
     * args keeps the arguments in source order; the parser rejects by-name here, as the tests
     * check.
     */
    case class EApp(f: Expr, args: List[Expr]) extends Expr
    case class ELet(bs: List[Bind], e: Expr) extends Expr
    case class EIsNil(e: Expr) extends Expr
    case class ERmk(bs: List[Bind]) extends Expr
    /**
     * fd is a bare field name, not an Expr: (rfd x r) parses to ERfd(EName("x"), "r").
     */
    case class ERfd(rec: Expr, fd: Name) extends Expr
    case class EPlus(left: Expr, right: Expr) extends Expr
    case class EMinus(left: Expr, right: Expr) extends Expr
    case class EMult(left: Expr, right: Expr) extends Expr
    case class EEq(left: Expr, right: Expr) extends Expr
    case class ELt(left: Expr, right: Expr) extends Expr
    case class EGt(left: Expr, right: Expr) extends Expr

    // A def parameter: AVname is passed by value, ANname ("(by-name x)") by name.
    sealed abstract class Arg
    case class AVname(x: Name) extends Arg
    case class ANname(x: Name) extends Arg

    // A binding of let or rmk: val, lazy-val or def.
    sealed abstract class Bind
    case class BVal(x: Name, e: Expr) extends Bind
    case class BLval(x: Name, e: Expr) extends Bind
    case class BDef(f: Name, params: List[Arg], e: Expr) extends Bind
}
