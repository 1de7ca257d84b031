/*
 * Lets the driver pick how many hours to work from a server-supplied start time, then sends or
 * forwards the resulting end time. onCreate wires the views and asks the client for the
 * parameters; event 93 brings them as XML, which parseParams stores in fields and updateUi turns
 * into the status line and picker range. Each picker change stores the hours in the session and,
 * when an income table exists, debounces a counting animation of the income for those hours.
 * confirmSelection checks the minimum and the booked shift, possibly asking via dialogs, and
 * finishWithEndTime converts hours to a millisecond end time.
 */
package com.braladex.taxi.activity;

import core.AppContext;
import core.ErrorReporter;
import core.StatusText;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import graphics.ColorResolver;
import graphics.DrawableLoader;
import driver.orders.AppEvent;
import driver.orders.XmlMessage;
import com.braladex.taxi.R;
import ui.DialogHelper;
import ui.PluralFormat;
import xml.XmlReader;

import com.google.android.material.button.MaterialButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PlannedWorkEndActivity extends BaseActivity {
    /**
     * Offset added to each picker value in the formatter, so picker value 0 shows as this hour and
     * value n shows as (startHour+n)%24, e.g. startHour 22 and value 3 give "01:00".
     */
    private int startHour;		//час, от которого отсчитываются значения в выборе времени

	private int sessionStartHour;
	private int sessionEndHour;
	private int maxAlienSessionHours;

	private int entryTariffStatus;
	private int entryStartHour;
	private int entryEndHour;
	private boolean decreaseTimeFine;
	/**
	 * Income per worked hour: element i is what hour i+1 adds, summed by sumPlannedIncome.
	 */
	private ArrayList<Integer> plannedIncome = new ArrayList<>();
	/**
	 * Indexed by picker value; an entry of 2 triggers the status-extension offer in
	 * confirmSelection, and values beyond the list count as 0.
	 */
	private ArrayList<Integer> driversLackTypes =new ArrayList<>();

	long startTime;
	private int endCount;
	private int minWorkCount;
	private int maxWorkCount;

	TextView emptyText;
	View loadingView;
	View incomeLayout;
	ImageView statusIcon;
	TextView statusText;
    TextView incomeLabel;
	TextView countText;
	NumberPicker hoursPicker;

	MaterialButton confirmButton;

	Handler handler=new Handler();
	/**
	 * Income figure the counter last animated to, used as the start of the next animation.
	 */
	private int currentValue=0;
	/**
	 * Queue of counter values shown one by one, every 40 ms, by animateNextValue.
	 */
	private ArrayList<Integer> pendingValues =new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planned_work_end);

		loadingView=findViewById(R.id.loading_layout);
		loadingView.setVisibility(View.INVISIBLE);

		emptyText=findViewById(R.id.help_text);
		emptyText.setVisibility(View.VISIBLE);

		incomeLayout=this.findViewById(R.id.income_layout);
        incomeLabel=findViewById(R.id.help_about_income);

		statusText=findViewById(R.id.status_description);
		statusIcon=findViewById(R.id.status_icon);

		confirmButton=findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		// Chooses the button label by whether extra services exist, matching finishWithEndTime,
		// which either finishes here or opens the services screen.
		if(AppContext.session.additionalServices.size()>0)
			confirmButton.setText(R.string.order_additional);
		else
			confirmButton.setText(R.string.order_ready);
		confirmButton.setVisibility(View.INVISIBLE);

		hoursPicker=findViewById(R.id.hours_picker);
		hoursPicker.setWrapSelectorWheel(false);
		hoursPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", (value+startHour)%24) +":00";
			}
		});
		// Must run after setFormatter so the picker's edit field does not reject the formatted
		// "HH:00" text.
		removeInputFilters(hoursPicker);
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				scheduleAnimation(oldVal, newVal);
			}
		});

		countText =findViewById(R.id.work_count);

		//инициализируем поля
		AppContext.session.selectedServices =null;
		AppContext.session.statusExtended =false;
		AppContext.client.requestWorkEndParams();
	}

	@Override
	protected void onPause() {
		// Drops any pending debounce or animation step so none run while the screen is paused.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// With an order already active there is nothing to plan, so the screen closes itself.
		if (AppContext.session.activeOrderId!= 0) {
			this.onBackPressed();
		}
	}

	@Override
	public void onEvent(AppEvent e) {
		super.onEvent(e);
		switch (e.type){
		case 93:
			parseParams(((XmlMessage) e).xml);
			updateUi();
			break;
		}
	}

	private void parseParams(String xml){
		try {
			// On any parse failure an error is reported and the fields read so far keep their new
			// values while the rest keep old ones; updateUi still runs afterwards.
			Element root = XmlReader.parse(xml);

			//парсим параметры в поля
			startTime=XmlReader.getLong(root, "StartTime", 0);

			endCount=XmlReader.getInt(root, "EndCount", 0);
			minWorkCount=XmlReader.getInt(root, "MinWorkCount", 0);
			maxWorkCount=XmlReader.getInt(root, "MaxWorkCount", 0);
			startHour=XmlReader.getInt(root, "StartHour", 0);
			sessionStartHour=XmlReader.getInt(root, "SessionStartHour", 0);
			sessionEndHour=XmlReader.getInt(root, "SessionEndHour", 0);
			maxAlienSessionHours=XmlReader.getInt(root, "MaxAlienSessionHours", 0);

			entryTariffStatus=XmlReader.getInt(root, "EntryTariffStatus", 0);
			entryStartHour=XmlReader.getInt(root, "EntryStartHour", 0);
			entryEndHour=XmlReader.getInt(root, "EntryEndHour", 0);
			decreaseTimeFine=XmlReader.getInt(root, "DecreaseTimeFine", 0)!=0;

			plannedIncome.clear();
			Element plannedElement=XmlReader.getChild(root, "PlannedIncome");
			if(plannedElement!=null){
				List<Element> items=XmlReader.getChildren(plannedElement, "I");
				for(int i=0;i<items.size();i++)
				{
					plannedIncome.add(XmlReader.getInt(items.get(i), "Sum"));
				}
			}

			driversLackTypes.clear();
			Element lackTypesElement=XmlReader.getChild(root, "DriversLackType");
			if(lackTypesElement!=null){
				List<Element> items=XmlReader.getChildren(lackTypesElement, "L");
				for(int i=0;i<items.size();i++)
				{
					driversLackTypes.add(XmlReader.getInt(items.get(i), "Type"));
				}
			}

		} catch (Exception e) {
			ErrorReporter.error(this, "Ошибка при разборе xml с параметрами планируемого времени работы");
		}
	}

	private void updateUi(){

		// Status 0 means no booking; 1 shows the booked hours without an icon, and 2, 3 and 4 each
		// add their own tinted icon.
		if(entryTariffStatus ==0)		{
			statusText.setText(R.string.planned_work_no_entry);
			statusIcon.setVisibility(View.GONE);
		}
		else
		{
			statusText.setText(String.format(getString(R.string.planned_work_entry), entryStartHour, entryEndHour));
			statusIcon.setVisibility(entryTariffStatus==1?View.GONE:View.VISIBLE);
			switch (entryTariffStatus)
			{
				case 2:
					statusIcon.setImageDrawable(DrawableLoader.tinted(R.drawable.ic_status_primary, ColorResolver.getColor(R.color.status_primary)));
					break;
				case 3:
					statusIcon.setImageDrawable(DrawableLoader.tinted(R.drawable.ic_status_secondary, ColorResolver.getColor(R.color.status_secondary)));
					break;
				case 4:
					statusIcon.setImageDrawable(DrawableLoader.tinted(R.drawable.ic_status_other, ColorResolver.getColor(R.color.status_other)));
					break;
			}
		}

		//инициализируем поля выбора времени
		hoursPicker.setMinValue(0);
		// Picker value counts hours from startHour, so the range is 0 up to the maximum shift
		// length.
		hoursPicker.setMaxValue(maxWorkCount);
		hoursPicker.setValue(0);

		countText.setText("0");

		//дохода показываем только если есть массив PlannedIncome
        incomeLabel.setVisibility(plannedIncome.size()>0?View.VISIBLE:View.GONE);
		incomeLayout.setVisibility(plannedIncome.size()>0?View.VISIBLE:View.GONE);

		emptyText.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.VISIBLE);

		//мы можем приехать назад, чтоб уточнить продолжительность смены
		//значит, не переходим на планируемую продолжительность
		int plannedHours=getPlannedHours();
		// A remembered choice wins over the booked length, and both are clamped to maxWorkCount,
		// e.g. planned 10 with max 8 selects 8.
		if(AppContext.session.selectedWorkHours >0)
			hoursPicker.setValue(AppContext.session.selectedWorkHours >=maxWorkCount?maxWorkCount: AppContext.session.selectedWorkHours);
		else if(entryTariffStatus !=0)
			hoursPicker.setValue(plannedHours>=maxWorkCount?maxWorkCount:plannedHours);
		else
			hoursPicker.setValue(0);
		// setValue does not fire the change listener, so the counter animation for the preselected
		// value is started here.
		if(hoursPicker.getValue()!=0)
			scheduleAnimation(0, hoursPicker.getValue());

	}

	private void animateNextValue(){
		if(pendingValues.size()==0)
			return;
		int newValue=pendingValues.get(0);
		pendingValues.remove(0);
		countText.setText(Integer.toString(newValue));
		if(pendingValues.size()>0)
		{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animateNextValue();
				}
			}, 40);
		}
	}

	/**
	 * Adds the first hoursCount entries, stopping at the end of the list; with [100,150,200] and 5
	 * hours the result is 450.
	 */
	private int sumPlannedIncome(int hoursCount){
		int planned=0;
		for(int i=1;i<=hoursCount;i++){
			if(i<=plannedIncome.size())
				planned+=plannedIncome.get(i-1);
			else
				break;
		}
		return planned;
	}

	private void animateTo(int newValue){
		pendingValues.clear();

		// Integer step over 25 parts: from 0 to 450 the step is 18, giving 0, 18 … 414 and then
		// exactly 450; a change under 25 gives step 0, so the counter holds still until the last
		// value.
		int step=(newValue-currentValue)/25;
		for(int i=0;i<24;i++)
			pendingValues.add(currentValue+i*step);
		pendingValues.add(newValue);


        AppContext.sounds.stop(R.raw.counter_down);
        AppContext.sounds.stop(R.raw.counter_up);
		if(newValue< currentValue)
			AppContext.sounds.play(R.raw.counter_down);
		else
			AppContext.sounds.play(R.raw.counter_up);
		// Stored before the steps run, so a new animation starts from the target even if this one
		// was cut short.
		currentValue=newValue;
		animateNextValue();
	}

	private void scheduleAnimation(int oldValue, int newValue){
		AppContext.session.selectedWorkHours =hoursPicker.getValue();

		if(plannedIncome.size()==0)
			return;
		final int planned=sumPlannedIncome(hoursPicker.getValue());

		// Cancelling earlier posts makes fast scrolling animate only to the last value, 200 ms
		// after it stops.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateTo(planned);
			}
		}, 200);
	}

	private void confirmSelection(){

		int value=hoursPicker.getValue();
		if(value<minWorkCount){
			AppContext.showMessage(String.format("Вы должны работать минимум %d %s",
					minWorkCount, PluralFormat.plural(minWorkCount, "час", "часа", "часов")));
			return;
		}

		//если выбрано меньше записанного времени, предупреждаем
		int plannedHours=getPlannedHours();
		// A warning is shown only for statuses 2 and 3 or when a fine applies for shortening, and
		// only if the chosen hours fall short of the booked end.
		if ((entryTariffStatus==2 || entryTariffStatus==3 || decreaseTimeFine) && value<plannedHours){

			String fineText="Ваш статус будет понижен!";
			if((entryTariffStatus==2 || entryTariffStatus==3) && decreaseTimeFine)
				fineText="Вы будете оштрафованы и Ваш статус будет понижен!";
			else if(decreaseTimeFine)
				fineText="Вы будете оштрафованы!";

			DialogHelper.showQuestion(this, "Предупреждение",
					String.format("Вы записаны в смену до %d:00, но указали меньшее время. %s Выбрать время работы заново?"
							, entryEndHour, fineText),
					"Выбрать время заново", "Оставить выбранное", new Runnable() {
						@Override
						public void run() {
							//вернёмся обратно
						}
					},
					new Runnable() {
						@Override
						public void run() {
							finishWithEndTime(value);
						}
					});


			return;
		}

		if((entryTariffStatus==2 || entryTariffStatus==3))
		{
			// Statuses 2 and 3 look up the chosen hour; type 2 offers once per screen to extend
			// the status by working longer.
			int typeValue=value<driversLackTypes.size()?
					driversLackTypes.get(value):0;
			if(typeValue==2 && !timeExtended){
				// Marks one hour past the current choice; if the driver picks again and reaches
				// it, finishWithEndTime flags the status as extended, while keeping the current
				// choice leaves the flag false.
				confirmedEndHour=value+1;
				timeExtended =true;
				DialogHelper.showQuestion(this, "Время работы",
						String.format("Если вы будете работать дольше, ваш статус %s будет продлён. Выбрать время работы заново?",
								StatusText.getName(entryTariffStatus)),
						"Выбрать время заново", "Оставить выбранное", new Runnable() {
							@Override
							public void run() {
							}
						},
						new Runnable() {
							@Override
							public void run() {
								finishWithEndTime(value);
							}
						});
				return;
			}
		}

		finishWithEndTime(value);
	}

	boolean timeExtended =false;
	/**
	 * 1000 is above any picker value, so without the extension dialog statusExtended stays false.
	 */
	int confirmedEndHour =1000;
	private void finishWithEndTime(int valuePick){
		AppContext.session.statusExtended =valuePick>=confirmedEndHour;
		// Hours converted to milliseconds after startTime, e.g. 6 hours add 21 600 000.
		long endTime=startTime+valuePick*3600*1000;
		// Without additional services the end time is sent and an update asked for at once. Otherwise the next
		// screen sends it.
		if(AppContext.session.additionalServices.size()==0) {
			AppContext.client.startWork(endTime, null, AppContext.session.statusExtended, null);
			AppContext.client.requestUpdate(false);
			this.onBackPressed();
		}
		else{
			Intent intent = new Intent(this, SelectAddServicesActivity.class);
			intent.putExtra("mode", 1);
			intent.putExtra("endTime", endTime);
			startActivity(intent);
		}
	}

	/**
	 * Hours from startHour to the booked end, unrolling overnight shifts: for a 20–6 shift with
	 * entryEndHour 4 and startHour 22, the end becomes 28 and the start stays 22, giving 6; with
	 * startHour 2 the start becomes 26, giving 2. A negative span gives 0.
	 */
	int getPlannedHours(){
		if(entryTariffStatus==0)
			return 0;

		//смена может переходить через полночь: тогда её конец раньше начала,
		//и часы до начала смены относятся к следующим суткам
		boolean isShortDay=sessionStartHour<sessionEndHour;
		//конечное время с учётом реально записанного часа
		int endDay=entryEndHour;
		if(!isShortDay && entryEndHour<sessionStartHour)
			endDay+=24;

		int entWorkStart=startHour;
		if(!isShortDay && entWorkStart<sessionStartHour) {
			entWorkStart+=24;
		}
		if(endDay>=entWorkStart)
			return endDay-entWorkStart;
		else
			return 0;
	}

	private void removeInputFilters(NumberPicker picker){
		try {
			//снимаем фильтры ввода с поля редактирования NumberPicker
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText) f.get(picker);
			inputText.setFilters(new InputFilter[0]);
		} catch (Exception e) {
		}
	}
}
