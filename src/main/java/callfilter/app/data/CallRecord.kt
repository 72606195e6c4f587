package callfilter.app.data

/**
 * One screened call: the number, the time text, the name, the type ("1" blocks) and its type data.
 */
class CallRecord(val number: String, var time: String, var name: String, var type: String,
                 var typeData: String, var sixth: String = "")
