package kon.validate

import kon.model.KonValue

/** Assignable; [upgraded] carries any unsuffixed-Int → Long widening. */
data class Assignable(val upgraded: KonValue) : Assignability
