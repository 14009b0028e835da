package contest.winter2017;

import java.util.List;
import java.util.Objects;

/*
 * A ParameterWrapper is the component of a Gene (which in turn is a component
 * of a Population). A ParameterWrapper consists of a parameter and a value for
 * that parameter.
 * 
 */
public class ParameterWrapper {
	private Parameter myParam;
	private List<Object> formatParams;
	private Object value;
	
	/**
	 * A plain-value wrapper leaves formatParams null, and the list constructor leaves value null.
	 */
	public ParameterWrapper(Parameter p, Object v) {
		value = v;
		myParam = p;
	}

	public ParameterWrapper(Parameter p, List<Object> v) {
		formatParams = v;
		myParam = p;
	}
	
	public Parameter getParameter() {
		return myParam;
	}
	public boolean isFormattedString(){
		return myParam.isFormatted();
	}
        public String getFormattedString(){
            return myParam.getFormattedParameter(formatParams);
        }
        public List<Object> getFormatValues() {
                return formatParams;
            }
	public Object getValue() {
		return value;
	}
	@Override
	public String toString() {
		if(myParam==null){
			return value.toString();
		}
		if(myParam.isFormatted()){
			return getFormattedString();
		}
		else{
			return value.toString();
		}
	}
 @Override
 public boolean equals(Object o){
	 if(!(o instanceof ParameterWrapper)){
		 return false;
	 }
	 else{
		 ParameterWrapper pw = (ParameterWrapper)o;
		 if(this.myParam!=pw.getParameter()){
			 return false;
		 }
		 if(!Objects.equals(this.getValue(),pw.getValue())){
			 return false;
		 }
		 if(!Objects.equals(this.getFormatValues(),pw.getFormatValues())){
			 return false;
		 }
		 return true;
	 }
 }
}
