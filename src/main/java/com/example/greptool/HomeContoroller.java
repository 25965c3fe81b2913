/*
 * Web entry points: GET "/" renders the index view with a process id, and POST "/grep" hands two
 * form fields to ExcelGrep.grep before rendering the result view.
 */
package com.example.greptool;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HomeContoroller {
	@GetMapping("/")

	public String index(Model model) {
		String pid = ProcessUtil.getProcessId();
		model.addAttribute("pid", pid);
		return "index";
	}

	@PostMapping("/grep")
	public String result(
		@RequestParam String msg1,
		@RequestParam String msg2,
		Model model) 
	{
		// Nothing is added to the model here, and the view name is returned only after grep
		// returns.
		ExcelGrep.grep(msg1, msg2);
		return "result";
	 }
}
