/*
 * Holds a list of task types, returns the subset flagged as field types, and writes the whole list
 * as one <taskTypes> element.
 */
package com.selriria.library.domain

class TaskTypesK {
    var taskTypes: List<TaskType> = ArrayList<TaskType>()
    val fieldTaskTypes: List<TaskType>
        get() {
            val fieldTypes = ArrayList<TaskType>()

            for (taskType in taskTypes) {
                // Comparing with true keeps only entries whose field flag is exactly true.
                if (taskType.field == true) {
                    fieldTypes.add(taskType)
                }
            }

            return fieldTypes
        }

    fun toXML(): String {
        val xml = StringBuilder()

        // An empty list gives an empty string, not an empty <taskTypes> element.
        if (taskTypes.size > 0) {
            xml.append("<taskTypes>")

            for (taskType in taskTypes) {
                xml.append(taskType.toXML())
            }

            xml.append("</taskTypes>")
        }

        return xml.toString()
    }
}
