/*
 * Shows the balance top-up screen. onCreate tints the action bar with the theme colour, sets the
 * main layout, turns the home button off, sets the logo and title, and then puts a BalanceFragment
 * into R.id.frame. onOptionsItemSelected closes the activity on the home item and passes any other
 * item to StatisticActivity.
 */
package ru.garvetor.mysender;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.utils.Utils;

public class BalanceActivity extends StatisticActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The colour comes from the theme attribute theme_color, which Utils.getThemeResourse
		// resolves to a colour resource.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color))));
		
		setContentView(R.layout.main);
		
	    getSupportActionBar().setHomeButtonEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);	    
	    
	    getSupportActionBar().setLogo(LeftMenuItem.balance_statictic.getIcon(getBaseContext()));
	    getSupportActionBar().setTitle(R.string.replenish_the_balance);
		
		BalanceFragment mBalanceFragment = new BalanceFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// replace swaps out whatever R.id.frame already holds. The "balanceFragment" tag lets the
		// fragment be found again with findFragmentByTag.
		fragmentTransaction.replace(R.id.frame, mBalanceFragment, "balanceFragment");
		fragmentTransaction.commit();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }	
}
