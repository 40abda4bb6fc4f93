/*
 * Decides whether a model value fits a resolved type, giving Assignable with the value, possibly
 * widened, or NotAssignable with an error code and message. The entry point settles null and
 * nullable wrappers first, then dispatches to the builtin, list and schema-type checks. The list
 * check calls back into the entry point for each element, so nested and nullable element types
 * recurse.
 */
@file:JvmName("AssignabilityKt")

package kon.validate

import kon.diagnostics.KonErrorCode
import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonDouble
import kon.model.KonFloat
import kon.model.KonInt
import kon.model.KonList
import kon.model.KonLong
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonString
import kon.model.KonValue
import kon.schema.BuiltinType
import kon.schema.ResolvedBuiltin
import kon.schema.ResolvedListOf
import kon.schema.ResolvedNullable
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType

/** Checks whether [value] can be assigned to [target], widening values where allowed. */
fun checkAssignability(value: KonValue, target: ResolvedType): Assignability {
  // Null is decided before dispatch, so any nullable wrapper accepts it and every other target
  // rejects it with E_NULL_NOT_ALLOWED.
  if (value is KonNull) {
    return if (target is ResolvedNullable) Assignable(KonNull)
    else NotAssignable(KonErrorCode.E_NULL_NOT_ALLOWED, "null is not allowed here")
  }
  // A non-null value passes through a nullable wrapper to its inner type.
  return when (target) {
    is ResolvedNullable -> checkAssignability(value, target.inner)
    is ResolvedBuiltin -> checkBuiltin(value, target.type)
    is ResolvedListOf -> checkList(value, target)
    is ResolvedSchemaType -> checkSchemaType(value, target)
  }
}

private fun checkBuiltin(value: KonValue, target: BuiltinType): Assignability = when (target) {
  // A KonInt is kept unchanged; a KonLong outside the Int range gives E_RANGE, and one inside it
  // gives a type mismatch.
  BuiltinType.INT -> when (value) {
    is KonInt -> Assignable(value)
    is KonLong -> if (value.value in Int.MIN_VALUE..Int.MAX_VALUE) mismatch(value, target.specName)
    else NotAssignable(KonErrorCode.E_RANGE, "value ${value.value} does not fit '${target.specName}'")
    else -> mismatch(value, target.specName)
  }
  // An Int with its unsuffixed flag set is widened, e.g. 5 becomes KonLong(5L); a suffixed Int is
  // a mismatch.
  BuiltinType.LONG -> when (value) {
    is KonLong -> Assignable(value)
    is KonInt -> if (value.unsuffixed) Assignable(KonLong(value.value.toLong())) else mismatch(value, target.specName)
    else -> mismatch(value, target.specName)
  }
  BuiltinType.FLOAT -> if (value is KonFloat) Assignable(value) else mismatch(value, target.specName)
  BuiltinType.DOUBLE -> if (value is KonDouble) Assignable(value) else mismatch(value, target.specName)
  BuiltinType.CHAR -> if (value is KonChar) Assignable(value) else mismatch(value, target.specName)
  BuiltinType.STRING -> if (value is KonString) Assignable(value) else mismatch(value, target.specName)
  BuiltinType.BOOLEAN -> if (value is KonBoolean) Assignable(value) else mismatch(value, target.specName)
}

private fun checkList(value: KonValue, target: ResolvedListOf): Assignability {
  if (value !is KonList) return mismatch(value, renderedTarget(target))
  var changed = false
  // The first failing element ends the whole check by returning out of map, and its error is
  // passed up unchanged.
  val upgraded = value.elements.map { element ->
    when (val r = checkAssignability(element, target.element)) {
      is Assignable -> {
        if (r.upgraded !== element) changed = true
        r.upgraded
      }
      is NotAssignable -> return r
    }
  }
  // When no element came back as a different object, the original list is returned instead of a
  // rebuilt copy.
  return Assignable(if (changed) KonList(upgraded) else value)
}

private fun checkSchemaType(value: KonValue, target: ResolvedSchemaType): Assignability {
  val objType = (value as? KonObject)?.typeName
  // The type name must equal the schema entry's fqn, ignoring case; a non-object, or an object
  // with no type name, is a mismatch.
  return if (objType != null && objType.equals(target.entry.fqn, ignoreCase = true)) {
    Assignable(value)
  } else {
    mismatch(value, target.entry.fqn)
  }
}

private fun mismatch(value: KonValue, targetName: String): Assignability = NotAssignable(
  KonErrorCode.E_ASSIGNABILITY,
  "${valueTypeName(value)} value is not assignable to '$targetName'",
)

private fun valueTypeName(value: KonValue): String = when (value) {
  is KonObject -> value.typeName ?: "object"
  is KonList -> "List"
  is KonString -> "String"
  is KonChar -> "Char"
  is KonBoolean -> "Boolean"
  is KonInt -> "Int"
  is KonLong -> "Long"
  is KonFloat -> "Float"
  is KonDouble -> "Double"
  KonNull -> "null"
}

/**
 * Renders the expected type for list mismatch messages, e.g. List<X?> for a list of nullable X.
 */
private fun renderedTarget(target: ResolvedType): String = when (target) {
  is ResolvedBuiltin -> target.type.specName
  is ResolvedSchemaType -> target.entry.fqn
  is ResolvedListOf -> "List<${renderedTarget(target.element)}>"
  is ResolvedNullable -> "${renderedTarget(target.inner)}?"
}
