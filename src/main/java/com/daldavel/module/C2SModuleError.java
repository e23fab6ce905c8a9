/*
 * Pairs a message with a Code whose integer value is what crosses the native boundary in
 * C2SModuleCompletionHandlerJNI. The no-argument constructor means Success with an empty message.
 * Codes are grouped by numeric range, and two constants share -306, so the integer alone cannot
 * tell those two apart. toString joins the message and the constant name with " : ".
 */
package com.daldavel.module;

public class C2SModuleError {
    private Code _code;
    private String _message;
    
    public enum Code{
        Success(0),
        Fail(-1),
        InvalidArg(-2),
        FailOperation(-3),
        CancelOperation(-4),
        FailInitialization(-5),
        NotSupported(-6),
        OperationPending(-29),
        
        PermissionDenied(-99),
        
        NeedLogin(-200),
        NeedGeustLogin(-202),
        
        NeedRestore(-300),
        NetworkError(-301),
        ServerResponseFail(-302),
        PurchaseStateUnavilable(-303),
        PurchaseTransactionError(-304),
        
        NeedInitialize(-305),
        
        RestoreNotOwnedItem(-306),
        /**
         * Same value as RestoreNotOwnedItem, so getCodeToInteger gives -306 for both.
         */
        NotOwned(-306),
        
        InvalidJsonFormat(-4000),
        
        FailConvertToJsonFormat(-4001),
        
        FailCanMakePayments(-5000),
        
        Broken(-8001),
        MemoryExceed(-8002),
        
        Unknown(-1444445);
        
        private int _value;
        
        public int getValue() { return _value;}
        
        
        Code( int value ) {
            this._value = value;
        }
    }
    
    
    public C2SModuleError() {
        setError("", Code.Success);
    }
    
    public C2SModuleError(String msg, Code code) {
        setError(msg, code);
    }
    
    public void setError(String msg, Code code) {
        this._message = msg;
        this._code = code;
    }
    
    public String getMessage() {
        return _message;
    }
    
    public Code getCode() {
        return _code;
    }
    
    /**
     * Throws NullPointerException if setError was given a null code.
     */
    public int getCodeToInteger() {
        return _code.getValue();
    }

    @Override
    public String toString() { return _message + " : " + _code; }

}
