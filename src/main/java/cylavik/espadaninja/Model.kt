/*
 * Holds an id and a name; the no-argument constructor leaves both unset until assigned.
 */
package cylavik.espadaninja

class Model {

    lateinit var id: String
    lateinit var name: String

    constructor(id: String, name: String) {
        this.id = id
        this.name = name
    }

    constructor() {}

}
