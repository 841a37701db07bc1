package it.solravia.waiter.helper

class Constants {
    companion object {
        //se DEBUG - Logga su console :
        var DEBUG = true
            private set

        /**
         * Runs on class load. The private setter leaves DEBUG changeable only here.
         */
        init {
            DEBUG = true
        }
    }
}
